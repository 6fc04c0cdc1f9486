/*
 * Turns license text into a License by parsing it and checking an Ed25519 signature over its
 * signed content with a public key embedded in the code. It then applies type rules: full licenses
 * must match one of the given MAC addresses and the program version, while trial files only need
 * to be trials. The public methods use the embedded key; the package-private variants with a key
 * parameter let callers supply another.
 */
package com.sytania;

import com.sytania.LicenseException.Kind;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

/**
 * Decodifica le licenze e ne verifica la firma Ed25519.
 */
public final class LicenseVerifier {
    
    private LicenseVerifier() {}

    /**
     * @param licenseData testo del file
     * @param macAddresses computer accettati
     * @param installedVersionText versione del programma
     * @return la licenza in formato {@code License}, se il testo del file è valido
     */
    public static License parseLicense(String licenseData, Collection<String> macAddresses, int installedVersionText) throws LicenseException {
        return parseLicenseWithKey(licenseData, macAddresses, installedVersionText, getPublicKey());
    }

    /**
     * Checks run in order: signature, trial rejected, computer, then version. OTHER_COMPUTER and
     * OTHER_VERSION errors carry the decoded license, and LicenseManager falls back to the trial
     * only on OTHER_VERSION.
     */
    static License parseLicenseWithKey(String licenseData, Collection<String> macAddresses, int installedVersionText, PublicKey publicKey) throws LicenseException {
        License result = decodeAndVerify(licenseData, publicKey);
        if (result.isTrial()) {
            throw new LicenseException(Kind.INVALID, "Licenza di prova al posto di una licenza");
        }
        if (!macAddresses.contains(result.getMacAddress())) {
            throw new LicenseException(Kind.OTHER_COMPUTER, 
                    "Licenza emessa per il computer " + result.getMacAddress() + ", questo e' " + macAddresses).withLicense(result);
        }
        if (!result.isForVersion(installedVersionText)) {
            throw new LicenseException(Kind.OTHER_VERSION, 
                    "Licenza per la versione " + result.getVersion() + ", programma versione " + installedVersionText).withLicense(result);
        }
        return result;
    }
    
    /**
     * @param licenseData testo del file
     * @return la licenza di prova in formato {@code License}, se il testo del file è valido
     */
    public static License parseTrial(String licenseData) throws LicenseException {
        return parseTrialWithKey(licenseData, getPublicKey());
    }

    static License parseTrialWithKey(String licenseData, PublicKey publicKey) throws LicenseException {
        License result = decodeAndVerify(licenseData, publicKey);
        if (!result.isTrial()) {
            throw new LicenseException(Kind.INVALID, "Licenza vera al posto della prova");
        }
        return result;
    }

    private static License decodeAndVerify(String licenseData, PublicKey publicKey) throws LicenseException {
        LicenseIO.SignedLicense signed = LicenseIO.parse(licenseData);
        License result = signed.getLicense();
        // The signature covers the content rebuilt from the parsed license, not the raw text, so
        // changes in the text that leave the parsed fields the same do not affect the result.
        if (!verifySignature(LicenseIO.signedContent(result), signed.getSignature(), publicKey)) {
            throw new LicenseException(Kind.INVALID, "Firma della licenza non valida");
        }
        return result;
    }

    /**
     * Builds a new key on each call; a failure means Ed25519 is not available or the embedded key
     * does not decode, and is thrown unchecked.
     */
    static PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.getDecoder().decode("MCowBQYDK2VwAyEA5RRkaQkA+vaQ70bNANbd+E8ADMayj0VX3EPp0Akni3c=")));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Chiave pubblica delle licenze non utilizzabile", e);
        }
    }

    /**
     * A signature that does not match gives false, and a malformed one throws SignatureException,
     * also reported as false; other security errors mean Ed25519 cannot be used and are thrown.
     */
    private static boolean verifySignature(String content, byte[] signature, PublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(content.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Verifica Ed25519 non disponibile", e);
        }
    }
    
}
