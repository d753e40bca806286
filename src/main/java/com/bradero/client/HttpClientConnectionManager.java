package com.bradero.client;

import com.bradero.client.impl.connection.https.SSLv3OnlySocketFactory;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for the HTTP client connections
 * 
 */
public class HttpClientConnectionManager
{
	private static final int HTTPS_PORT = 443;

	private static final int HTTP_ALT_PORT = 8080;

	private static final int MAX_TOTAL_CONN = 100;

	private static final String[] CERT = { "/bradero.pem", "/bradero2.pem", "/bradero3.pem" };

	/**
	 * Maximum number of connections per route
	 */
	private static final int MAX_TOTAL_CONN_PER_ROUTE = 20;

	private static HttpClientConnectionManager mgr;

	private static Logger logger = LoggerFactory.getLogger(HttpClientConnectionManager.class);

	private DefaultHttpClient httpClient;

	private DefaultHttpClient defaultHttpClient;

	private GlobalSettings gbl;

	/**
	 * Creation of instance only by getInstance.
	 */
	private HttpClientConnectionManager(final GlobalSettings gbl)
	{
		this.gbl = gbl;
	}

	/**
	 * Get the singleton instance of the connection manager (synchronized lazy creation).
	 * 
	 * @return connection manager instance
	 */
	public static synchronized HttpClientConnectionManager getInstance(GlobalSettings gbl)
	{
		if (mgr == null)
		{
			mgr = new HttpClientConnectionManager(gbl);
		}
		return mgr;
	}

	public static synchronized HttpClientConnectionManager getInstance()
	{
		if (mgr == null)
		{
			GlobalSettings gbl = new GlobalSettings(null, null, null, null, null, null, null, null, null, false, null, 0);
			mgr = new HttpClientConnectionManager(gbl);
		}
		return mgr;
	}

	/**
	 * Get the HTTP client that trusts the bundled certificates
	 * 
	 * @return the HTTP client
	 */
	public synchronized HttpClient getHttpClient()
	{
		if (this.httpClient == null)
		{
			this.httpClient = createHttpClient();
		}
		else
		{
			/*
			 * reset the HTTP client in case the cookie store has been modified by a call to refresh
			 * tokens.
			 */
			this.httpClient.getCookieStore().clear();

		}
		return this.httpClient;
	}

	public synchronized HttpClient getDefaultHttpClient()
	{
		if (this.defaultHttpClient == null)
		{
			this.defaultHttpClient = createDefaultHttpClient();
		}
		else
		{
			/*
			 * reset the HTTP client in case the cookie store has been modified by a call to refresh
			 * tokens.
			 */
			this.defaultHttpClient.getCookieStore().clear();
		}
		return this.defaultHttpClient;
	}

	public URL[] getCertURLs()
	{
		URL[] certUrls = new URL[CERT.length];
		int i = 0;
		for (String certName : CERT)
		{
			certUrls[i++] = this.getClass().getResource(certName);
		}
		return certUrls;
	}

	private DefaultHttpClient createHttpClient()
	{
		DefaultHttpClient client;
		try
		{
			logger.debug("Initialize HttpClient");
			URL[] certUrls = getCertURLs();
			SSLSocketFactory sf = new SSLv3OnlySocketFactory(certUrls);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", HTTP_ALT_PORT, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", HTTPS_PORT, sf));

			// create thread safe pool manager for the http client
			PoolingClientConnectionManager ccm = new PoolingClientConnectionManager(registry);
			ccm.setMaxTotal(MAX_TOTAL_CONN);
			ccm.setDefaultMaxPerRoute(MAX_TOTAL_CONN_PER_ROUTE);

			client = new DefaultHttpClient(ccm);

			/*
			 * We totally ignore any sessions management we get from the backend, thus we need to
			 * disable the cookie store.
			 */
			client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
		}
		catch (GeneralSecurityException e)
		{
			logger.warn("Creation of HTTPS client failed, using default HTTP client", e);
			client = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		catch (IOException e)
		{
			logger.warn("Creation of HTTPS client failed, using default HTTP client", e);
			client = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		checkForProxy(client);
		return client;
	}

	private DefaultHttpClient createDefaultHttpClient()
	{
		logger.debug("Initialize default HttpClient");

		PoolingClientConnectionManager ccm = new PoolingClientConnectionManager();
		ccm.setMaxTotal(MAX_TOTAL_CONN);
		ccm.setDefaultMaxPerRoute(MAX_TOTAL_CONN_PER_ROUTE);

		DefaultHttpClient client = new DefaultHttpClient(ccm);
		checkForProxy(client);
		return client;
	}

	private void checkForProxy(DefaultHttpClient client)
	{
		if (gbl != null && gbl.isUseProxy())
		{
			HttpHost proxy = new HttpHost(gbl.getProxyHost(), gbl.getProxyPort());
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
	}
}
