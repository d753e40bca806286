package com.bradero.client.android.http;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;

import com.bradero.client.GlobalSettings;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidHttpClientConnectionManager {

	private static final int MAX_TOTAL_CONN_PER_ROUTE = 20;
	private static final int MAX_TOTAL_CONN = 100;
	private static final int HTTPS_PORT = 443;
	private static final int HTTP_ALT_PORT = 8080;

	private static AndroidHttpClientConnectionManager mgr;

	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger(AndroidHttpClientConnectionManager.class);

	/** The http client. */
	private DefaultHttpClient defaultHttpClient;

	/** The http client using SSL sockets. */
	private DefaultHttpClient httpClient;

	/** The global settings from the config file. */
	private GlobalSettings gbl;

	private AndroidHttpClientConnectionManager(GlobalSettings gbl) {
		this.gbl = gbl;
	}

	/**
	 * Singleton methods of AndroidHttpClientConnectionManager
	 * 
	 * @param gbl
	 *            the global settings, only used when the instance is created
	 * @return the shared instance
	 */
	public static synchronized AndroidHttpClientConnectionManager getInstance(GlobalSettings gbl) {
		if (mgr == null) {
			mgr = new AndroidHttpClientConnectionManager(gbl);
		}
		return mgr;
	}

	public static synchronized AndroidHttpClientConnectionManager getInstance() {
		if (mgr == null) {
			GlobalSettings gbl = new GlobalSettings(null, null, null, null, null, null, null, null, null, false, null, 0);
			mgr = new AndroidHttpClientConnectionManager(gbl);
		}
		return mgr;
	}

	/**
	 * Gets the http client whose HTTPS connections trust the bundled BRADERO certificates.
	 * 
	 * @return the local http client
	 */
	public synchronized HttpClient getHttpClient() {
		if (this.httpClient == null) {
			this.httpClient = createHttpClient();
		} else {
			this.httpClient.getCookieStore().clear();
		}

		return this.httpClient;
	}

	/**
	 * Returns the currently used http client which has no registered SSL sockets. This means that the client cannot contact a local service
	 * gateway.
	 * 
	 * @return the default web client
	 */
	public synchronized HttpClient getDefaultHttpClient() {
		if (this.defaultHttpClient == null) {
			this.defaultHttpClient = createDefaultHttpClient();
		} else {
			this.defaultHttpClient.getCookieStore().clear();
		}
		return this.defaultHttpClient;
	}

	/**
	 * Sets up http client at first call.
	 * 
	 * @return the http client
	 */
	private DefaultHttpClient createHttpClient() {
		DefaultHttpClient client;
		try {
			logger.debug("Initialize HttpClient");
			SSLSocketFactory sf = new AndroidSSLv3OnlySocketFactory();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", HTTP_ALT_PORT, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", HTTPS_PORT, sf));

			PoolingClientConnectionManager ccm = new PoolingClientConnectionManager(registry);
			ccm.setMaxTotal(MAX_TOTAL_CONN);
			ccm.setDefaultMaxPerRoute(MAX_TOTAL_CONN_PER_ROUTE);

			client = new DefaultHttpClient(ccm);
			client.getParams().setParameter("http.protocol.cookie-policy", "ignoreCookies");

		} catch (GeneralSecurityException e) {
			logger.warn("Creation of HTTPS client failed, using default HTTP client", e);
			client = new DefaultHttpClient(new PoolingClientConnectionManager());
		} catch (IOException e) {
			logger.warn("Creation of HTTPS client failed, using default HTTP client", e);
			client = new DefaultHttpClient(new PoolingClientConnectionManager());
		}

		checkForProxy(client);
		return client;
	}

	private DefaultHttpClient createDefaultHttpClient() {
		logger.debug("Initialize default HttpClient");
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());

		checkForProxy(client);

		return client;
	}

	private void checkForProxy(DefaultHttpClient client) {
		// check for proxy
		if (gbl != null && gbl.isUseProxy()) {
			HttpHost proxy = new HttpHost(gbl.getProxyHost(), gbl.getProxyPort());
			client.getParams().setParameter("http.route.default-proxy", proxy);
		}
	}
}
