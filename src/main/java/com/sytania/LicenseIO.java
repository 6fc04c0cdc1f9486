/*
 * Text formats of the licence files (.ldlic) and of the licence requests (.ldreq): UTF-8 lines of
 * "name=value". A licence has the fields type (license or trial), name, email, computer, version and
 * days, followed by signature, the Base64 Ed25519 signature of the other fields rewritten by
 * signedContent, one "name=value" line each in that order. A request has firstName, lastName, email,
 * computer, version and date.
 */
package com.sytania;

import com.sytania.LicenseException.Kind;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Lettura e scrittura del testo di licenze e richieste di licenza.
 */
public final class LicenseIO {

    private static final String TRIAL = "trial";
    private static final String LICENSE = "license";

    private LicenseIO() {
    }

    /** Una licenza letta dal testo, con la firma che ne accompagna il contenuto. */
    public static final class SignedLicense {

        private final License license;
        private final byte[] signature;

        SignedLicense(License license, byte[] signature) {
            this.license = license;
            this.signature = signature;
        }

        public License getLicense() {
            return license;
        }

        public byte[] getSignature() {
            return signature;
        }
    }

    /** "0.12" diventa 12, "1.3" diventa 1003: la versione principale vale mille. */
    public static int parseVersion(String text) {
        String[] parts = text.trim().split("\\.", 2);
        return Integer.parseInt(parts[0]) * 1000 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    /** Il testo di una versione letta da {@link #parseVersion}. */
    public static String versionText(int version) {
        return version / 1000 + "." + version % 1000;
    }

    public static String readText(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static SignedLicense parse(String text) throws LicenseException {
        Map<String, String> fields = fields(text);
        String type = fields.getOrDefault("type", "");
        if (!type.equals(LICENSE) && !type.equals(TRIAL)) {
            throw new LicenseException(Kind.INVALID, "Tipo di licenza sconosciuto: " + type);
        }
        try {
            License license = new License(type.equals(TRIAL),
                    fields.getOrDefault("name", ""),
                    fields.getOrDefault("email", ""),
                    fields.getOrDefault("computer", ""),
                    parseVersion(fields.getOrDefault("version", "0")),
                    Integer.parseInt(fields.getOrDefault("days", "0")));
            return new SignedLicense(license, Base64.getDecoder().decode(fields.getOrDefault("signature", "")));
        } catch (IllegalArgumentException e) {
            throw new LicenseException(Kind.INVALID, "Licenza non leggibile: " + e.getMessage(), e);
        }
    }

    /** Il testo firmato: i campi della licenza, senza la firma. */
    public static String signedContent(License license) {
        return "type=" + (license.isTrial() ? TRIAL : LICENSE) + "\n"
                + "name=" + license.getName() + "\n"
                + "email=" + license.getEmail() + "\n"
                + "computer=" + license.getMacAddress() + "\n"
                + "version=" + versionText(license.getVersion()) + "\n"
                + "days=" + license.getTrialDays() + "\n";
    }

    public static String requestText(LicenseRequest request) {
        return "firstName=" + request.firstName() + "\n"
                + "lastName=" + request.lastName() + "\n"
                + "email=" + request.email() + "\n"
                + "computer=" + request.macAddress() + "\n"
                + "version=" + request.version() + "\n"
                + "date=" + request.date() + "\n";
    }

    /** La richiesta scritta da {@link #requestText}; {@code null} se il testo non lo e'. */
    public static LicenseRequest parseRequest(String text) {
        Map<String, String> fields = fields(text);
        try {
            return new LicenseRequest(fields.getOrDefault("firstName", ""), fields.getOrDefault("lastName", ""),
                    fields.getOrDefault("computer", ""), fields.getOrDefault("version", ""),
                    LocalDate.parse(fields.getOrDefault("date", "")), fields.getOrDefault("email", ""));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new HashMap<>();
        text.lines().forEach(line -> {
            int equals = line.indexOf('=');
            if (equals > 0) {
                fields.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        });
        return fields;
    }
}
