/*
 * Decides whether a server certificate chain is accepted by comparing it with the certificates
 * read once, at construction, from the bundled resources. checkChain walks the chain from index 0
 * and accepts it when a certificate reached through an unbroken run of issuer signatures equals a
 * bundled certificate or is signed by one; otherwise it throws instead of returning false.
 */
package com.bradero.client.android.http;

import ch.boye.httpclientandroidlib.conn.ssl.TrustStrategy;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class AndroidBraderoTrustStrategy implements TrustStrategy {

	public X509Certificate[] trustedCertificates;

	public AndroidBraderoTrustStrategy() throws IOException, CertificateException {
		this.trustedCertificates = new AndroidBraderoCertificateReader().read();
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		return checkChain(chain);
	}

	private boolean checkChain(X509Certificate[] chain) throws CertificateException {
		if (chain == null) {
			throw new CertificateException("The certificate chain must not be null!");
		}
		if (chain.length == 0) {
			throw new CertificateException("The certificate chain must not be empty!");
		}

		boolean isTrusted = false;
		// Stays true only while every certificate so far is signed by its successor. For a chain
		// [leaf, intermediate, root] where the leaf is not signed by the intermediate, only the
		// leaf can make the chain accepted.
		boolean linked = true;

		for (int i = 0; i < chain.length; i++) {
			boolean pinned = checkCertificate(chain[i]);
			if (linked && (pinned || isIssuedByTrustedCertificate(chain[i]))) {
				isTrusted = true;
			}
			if (linked && i + 1 < chain.length && !isSignedBy(chain[i], chain[i + 1])) {
				linked = false;
			}
		}

		if (!isTrusted) {
			throw new CertificateException("Bad certificate chain! Not trusted or issued by a trusted.");
		}

		return isTrusted;
	}

	/**
	 * checkValidity throws for an expired or not-yet-valid certificate, and it runs for each chain
	 * entry, even after the link is broken.
	 */
	private boolean checkCertificate(X509Certificate cert) throws CertificateException {
		cert.checkValidity();
		for (X509Certificate ct : this.trustedCertificates) {

			if (ct.equals(cert)) {
				return true;
			}
		}
		return false;
	}

	private boolean isIssuedByTrustedCertificate(X509Certificate cert) {
		for (X509Certificate ct : this.trustedCertificates) {
			if (isSignedBy(cert, ct)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A failed signature check is reported as false instead of being thrown.
	 */
	private boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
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
}
