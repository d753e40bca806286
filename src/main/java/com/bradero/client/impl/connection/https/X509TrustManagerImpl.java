package com.bradero.client.impl.connection.https;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager handling trusted certificates.
 * 
 * 
 */
public class X509TrustManagerImpl extends AbstractCertificateTrustHandler implements X509TrustManager {

	/**
	 * Constructor.
	 * 
	 * @param certURLs
	 *            The paths to public binary encoded certificates. All
	 *            certificates are trusted.
	 * @throws IOException
	 *             if the certificate cannot be opened for reading
	 * @throws CertificateException
	 *             if the certificate cannot be created
	 */
	public X509TrustManagerImpl(URL[] certURLs) throws IOException, CertificateException {
		super(certURLs);
	}

	/**
	 * Not used.
	 *
	 * @return an empty array
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] {};
	}

	/**
	 * Not used.
	 *
	 * @param certs
	 *            irrelevant
	 * @param authType
	 *            irrelevant
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		checkChain(chain);
	}
}
