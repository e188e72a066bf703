// Stand-in for the device platform's com.sun.net.ssl.TrustManagerFactory (the JSSE 1.0 API that the device's Java runtime
// still ships and current JDKs no longer have). It holds only the members this project calls and
// works by handing over to javax.net.ssl.

package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {
    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    public static String getDefaultAlgorithm() {
        return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore keyStore) throws KeyStoreException {
        factory.init(keyStore);
    }

    /** The factory's X.509 trust managers, each answering through the javax.net.ssl one it wraps. */
    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
        TrustManager[] result = new TrustManager[managers.length];
        for (int i = 0; i < managers.length; i++) {
            final javax.net.ssl.X509TrustManager tm = (javax.net.ssl.X509TrustManager) managers[i];
            result[i] = new X509TrustManager() {
                public boolean isClientTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException | RuntimeException e) { // e.g. no trust anchors: not trusted
                        return false;
                    }
                }

                public boolean isServerTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException | RuntimeException e) { // e.g. no trust anchors: not trusted
                        return false;
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return tm.getAcceptedIssuers();
                }
            };
        }
        return result;
    }
}
