package com.sytania;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gestore di fiducia TLS fondato su soli certificati radice (trust anchor), privo della
 * verifica del nome host: accettandolo si accetta ogni certificato la cui catena porta a una
 * CA di sistema.
 */
public final class AnchorTrustManager implements X509TrustManager {

    /** Certificati radice ammessi a certificare il necessario. */
    private final Set<TrustAnchor> trustAnchors;

    AnchorTrustManager(Set<TrustAnchor> trustAnchors) {
        this.trustAnchors = Set.copyOf(trustAnchors);
    }

    /**
     * Crea un contesto TLS fondato sulle radici di fiducia del sistema.
     *
     * @return il contesto TLS
     * @throws GeneralSecurityException se l'archivio di radici non è disponibile
     */
    public static SSLContext createSslContext() throws GeneralSecurityException {
        // Archivio di radici di sistema.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);

        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager x509TrustManager) {
                for (X509Certificate acceptedIssuer : x509TrustManager.getAcceptedIssuers()) {
                    trustAnchors.add(new TrustAnchor(acceptedIssuer, null));
                }
            }
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new AnchorTrustManager(trustAnchors)}, null);
        return sslContext;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Nessun certificato dal server");
        }

        // Solo la catena: nessuna verifica del nome né della scadenza rispetto all'orologio.
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(chain[0]);
        try {
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, target);
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(chain))));
            parameters.setRevocationEnabled(false);
            parameters.setDate(chain[0].getNotBefore());
            CertPathBuilder.getInstance("PKIX")
                           .build(parameters);
        } catch (CertPathBuilderException | InvalidAlgorithmParameterException e) {
            throw new CertificateException("Certificato del server non valido: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // I certificati dei client non sono accettati.
        throw new CertificateException("Certificati dei client non accettati");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> accepted = new ArrayList<>();
        for (TrustAnchor trustAnchor : trustAnchors) {
            accepted.add(trustAnchor.getTrustedCert());
        }
        return accepted.toArray(new X509Certificate[0]);
    }
}
