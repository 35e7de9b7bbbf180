/*
 * Wraps the platform's default X509 trust manager. The constructor builds a TrustManagerFactory of
 * the default algorithm, keeps the first X509TrustManager it yields, and each check method passes
 * its arguments on to that manager unchanged.
 */
package com.alvonor.GetHttpResponse;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager that GetHttpResponseServer gives its TLS sockets: the platform's default
 * X509 trust manager.
 */
public class CustomX509TrustManager implements X509TrustManager {
    private X509TrustManager standard;

    public CustomX509TrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default store of trusted
        // certificates.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                standard = (X509TrustManager) tm;
                // Only the first X509 manager is kept, and any later ones are ignored.
                return;
            }
        }
        // Failing here means no instance ever exists with standard still null.
        throw new IllegalStateException("no X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standard.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Acceptance or the CertificateException comes wholly from the delegate.
        standard.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standard.getAcceptedIssuers();
    }
}
