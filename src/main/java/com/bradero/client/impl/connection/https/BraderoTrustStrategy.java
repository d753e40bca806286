package com.bradero.client.impl.connection.https;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Trusting strategy for HTTPS-connections. This strategy checks, if the
 * partner's certificate is trusted. In the certificate were some errors the
 * connection is refused.
 * 
 * 
 */
public class BraderoTrustStrategy extends AbstractCertificateTrustHandler implements TrustStrategy {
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
	public BraderoTrustStrategy(final URL[] certURLs) throws IOException, CertificateException {
		super(certURLs);
	}

	@Override
	public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		return checkChain(chain);
	}
}
