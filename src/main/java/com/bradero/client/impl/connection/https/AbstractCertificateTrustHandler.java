package com.bradero.client.impl.connection.https;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Abstract trusted certificate handler.
 * 
 * 
 */
public abstract class AbstractCertificateTrustHandler {
	private static final String CERT_TYPE = "X.509";

	/** Trusted certificates. */
	private X509Certificate[] trustedCertificates;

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
	public AbstractCertificateTrustHandler(final URL[] certURLs) throws IOException, CertificateException {
		if (certURLs == null) {
			throw new IllegalArgumentException("The stream to the certificate must not be null!");
		}
		if (certURLs.length == 0) {
			throw new IllegalArgumentException("At least one URL must be specified!");
		}

		this.trustedCertificates = new X509Certificate[certURLs.length];
		int index = 0;
		for (final URL url : certURLs) {
			final InputStream certInputStream = url.openStream();

			this.trustedCertificates[index++] = readCertificate(certInputStream);
		}
	}

	/**
	 * Reads the certificate from the stream and closes the stream
	 * afterwards<p>
	 *
	 * @param certInputStream
	 *            stream to the certificate is not null
	 * @return the certificate
	 * @throws IOException
	 *             when the stream could not be closed
	 * @throws CertificateException
	 *             if a certificate cannot be generated
	 */
	private X509Certificate readCertificate(final InputStream certInputStream) throws IOException,
	CertificateException {
		final CertificateFactory certFactory = CertificateFactory.getInstance(CERT_TYPE);

		try {
			return (X509Certificate) certFactory.generateCertificate(certInputStream);
		} finally {
			certInputStream.close();
		}
	}

	/**
	 * Checks if a certificate within a certificate chain is trusted, and is reached from the
	 * server's own certificate by signatures along the chain.
	 *
	 * @param chain
	 *            Certificate chain sent by the server.
	 * @return true, if at least one linked certificate is trusted
	 * @throws CertificateException
	 *             if the chain is null, empty or not trusted
	 */
	protected boolean checkChain(final X509Certificate[] chain) throws CertificateException {
		if (chain == null) {
			throw new CertificateException("The certificate chain must not be null!");
		}
		if (chain.length == 0) {
			throw new CertificateException("The certificate chain must not be empty!");
		}

		boolean isTrusted = false;
		boolean linked = true;
		for (int index = 0; index < chain.length; index++) {
			if (checkCertificate(chain[index]) && linked) {
				isTrusted = true;
			}
			if (linked && index + 1 < chain.length && !isSignedBy(chain[index], chain[index + 1])) {
				linked = false;
			}
		}

		if (!isTrusted) {
			throw new CertificateException("Bad certificate chain! Not trusted or issued by a trusted.");
		}

		return isTrusted;
	}

	private boolean isSignedBy(final X509Certificate cert, final X509Certificate issuer) {
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Checks whether a certificate is trusted.
	 * 
	 * @param cert
	 *            the certificate to check
	 * @return true, if certificate is trusted
	 * @throws CertificateException
	 *             if the certificate is not valid
	 */
	private boolean checkCertificate(final X509Certificate cert) throws CertificateException {
		cert.checkValidity();

		// Compare the given certificate with all of the trusted certificates.
		for (X509Certificate trustedCertificate : this.trustedCertificates) {
			if (trustedCertificate.equals(cert)) {
				// Certificate equals a trusted
				return true;
			}
		}

		return false;
	}
}
