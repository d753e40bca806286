/*
 * Loads the X.509 certificates bundled as classpath resources at the three paths in CERT and
 * returns them in that order. read resolves every path to a URL first, then parses each stream
 * into one certificate, and readCertificate closes the stream once parsing ends or fails.
 */
package com.bradero.client.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AndroidBraderoCertificateReader {

	private static final String CERT_TYPE = "X.509";
	private static final String[] CERT = new String[] { "/bradero.pem", "/bradero2.pem", "/bradero3.pem" };

	public X509Certificate[] read() throws CertificateException, IOException {
		URL[] certURLs = getCertURLs();
		// One slot per resource path, so entry i of the result is the certificate read from
		// CERT[i].
		X509Certificate[] trustedCertificates = new X509Certificate[certURLs.length];
		int i = 0;
		for (URL url : certURLs) {
			InputStream certInputStream = url.openStream();
			trustedCertificates[i++] = readCertificate(certInputStream);
		}
		return trustedCertificates;
	}

	private URL[] getCertURLs() {
		URL[] certURLs = new URL[CERT.length];
		int i = 0;
		for (String certPath : CERT) {
			certURLs[i++] = getClass().getResource(certPath);
		}
		return certURLs;
	}

	private X509Certificate readCertificate(InputStream certInputStream) throws IOException, CertificateException {
		CertificateFactory certFactory = CertificateFactory.getInstance(CERT_TYPE);
		try {
			return (X509Certificate) certFactory.generateCertificate(certInputStream);
		} finally {
			certInputStream.close();
		}
	}

}
