/*
 * Forwards every client and server certificate check to the platform's default X509 trust manager,
 * which is built lazily from a TrustManagerFactory. The first X509TrustManager the factory yields
 * is cached in platformTrustManager under the instance lock. If building it fails, the check
 * methods throw CertificateException and getAcceptedIssuers returns an empty array.
 */
package com.jalnetec.pal.android.network;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class HappyTrustManager implements X509TrustManager {

	private X509TrustManager platformTrustManager;

	// Certificate checks are delegated to the platform's default trust store.
	private synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
		if (platformTrustManager == null) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted CA store.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						platformTrustManager = (X509TrustManager) manager;
						break;
					}
				}
			} catch (Exception e) {
				throw new CertificateException(e);
			}
			// On failure the field stays null, so the next call tries the factory again.
			if (platformTrustManager == null) {
				throw new CertificateException("No default X509TrustManager available");
			}
		}
		return platformTrustManager;
	}

	// implements X509TrustManager
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return getPlatformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			return new X509Certificate[0];
		}
	}

	// implements X509TrustManager
	public void checkClientTrusted(X509Certificate[] certs, String authtype) throws CertificateException {
		getPlatformTrustManager().checkClientTrusted(certs, authtype);
	}

	// implements X509TrustManager
	public void checkServerTrusted(X509Certificate[] certs, String authtype) throws CertificateException {
		getPlatformTrustManager().checkServerTrusted(certs, authtype);
	}

}
