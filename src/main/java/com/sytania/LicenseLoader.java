/*
 * Reads the identity of this computer for the licence: the hardware (MAC) addresses of its network
 * interfaces, written like "00-1A-2B-3C-4D-5E" and sorted, the first being the one a request names.
 * A computer without any gives MACHINE_ID_UNAVAILABLE.
 */
package com.sytania;

import com.sytania.LicenseException.Kind;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Dati del computer su cui si verifica la licenza.
 */
public final class LicenseLoader {

    private LicenseLoader() {
    }

    /** Gli indirizzi MAC del computer. */
    public static final class LicenseFileData {

        private final List<String> macAddresses;

        LicenseFileData(List<String> macAddresses) {
            this.macAddresses = macAddresses;
        }

        /** L'indirizzo che identifica il computer nelle richieste. */
        public String getMacAddress() {
            return macAddresses.get(0);
        }

        /** Tutti gli indirizzi: una licenza vale se ne nomina uno. */
        public List<String> getMacAddresses() {
            return macAddresses;
        }
    }

    public static LicenseFileData load() throws LicenseException {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = network.isLoopback() ? null : network.getHardwareAddress();
                if (mac != null && mac.length == 6 && !isZero(mac)) {
                    String text = HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac);
                    if (!addresses.contains(text)) {
                        addresses.add(text);
                    }
                }
            }
        } catch (SocketException e) {
            throw new LicenseException(Kind.MACHINE_ID_UNAVAILABLE, "Schede di rete non leggibili", e);
        }
        if (addresses.isEmpty()) {
            throw new LicenseException(Kind.MACHINE_ID_UNAVAILABLE, "Nessun indirizzo MAC sul computer");
        }
        Collections.sort(addresses);
        return new LicenseFileData(addresses);
    }

    private static boolean isZero(byte[] mac) {
        for (byte b : mac) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
