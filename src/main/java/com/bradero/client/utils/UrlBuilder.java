package com.bradero.client.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * Assists in building URL's in a consistent fashion. It is always used starting from the base URL,
 * which can be followed by query parameters.
 */
public class UrlBuilder {

	private static final String PROTOCOL_SEPARATOR = "://";

	private static final String PORT_SEPARATOR = ":";

	private static final String QUERY_BEGIN = "?";

	private static final String QUERY_EQUALS = "=";

	private static final String QUERY_SEPARATOR = "&";

	private static final String UTF_8 = "UTF-8";

	/** The base URL, which is typically simply the domain. */
	private String baseUrl;

	/** String buffer for query parameters. */
	private StringBuilder paramsBuilder;



	public UrlBuilder(String baseUrl) {
		super();
		if (StringUtils.isBlank(baseUrl)) {
			throw new IllegalArgumentException("No empty parameter allowed");
		}
		this.baseUrl = baseUrl;
	}

	public UrlBuilder(String protocol, String host, int port, String path) {
		super();
		// Only port 0 is rejected; any other value, negative ones included, is appended as it is.
		if (StringUtils.isBlank(protocol) || StringUtils.isBlank(host) || (port == 0) || StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("No empty parameter allowed");
		}
		this.baseUrl = new StringBuilder(protocol).append(PROTOCOL_SEPARATOR).append(host)
				.append(PORT_SEPARATOR).append(port).append(path).toString();
	}

	public UrlBuilder(String protocol, String host, int port) {
		super();
		if (StringUtils.isBlank(protocol) || StringUtils.isBlank(host) || (port == 0)) {
			throw new IllegalArgumentException("No empty parameter allowed");
		}
		this.baseUrl = new StringBuilder(protocol).append(PROTOCOL_SEPARATOR).append(host)
				.append(PORT_SEPARATOR).append(port).toString();
	}

	public UrlBuilder(String protocol, String host, String path) {
		super();
		if (StringUtils.isBlank(protocol) || StringUtils.isBlank(host) || StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("No empty parameter allowed");
		}
		this.baseUrl = new StringBuilder(protocol).append(PROTOCOL_SEPARATOR).append(host).append(path).toString();
	}

	public UrlBuilder(String protocol, String host) {
		super();
		if (StringUtils.isBlank(protocol) || StringUtils.isBlank(host)) {
			throw new IllegalArgumentException("No empty parameter allowed");
		}
		this.baseUrl = new StringBuilder(protocol).append(PROTOCOL_SEPARATOR).append(host).toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(this.baseUrl);
		if (this.paramsBuilder != null) {
			builder.append(this.paramsBuilder.toString());
		}
		return builder.toString();
	}

	/**
	 * Throws away any earlier query and starts a new one with this single pair. A blank key or
	 * value leaves the builder unchanged, earlier parameters included.
	 */
	public UrlBuilder setParameter(String key, String val) throws UnsupportedEncodingException {
		if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(val)) {
			this.paramsBuilder = new StringBuilder(QUERY_BEGIN);
			this.paramsBuilder.append(key).append(QUERY_EQUALS).append(URLEncoder.encode(val, UTF_8));
		}
		return this;
	}

	/**
	 * The first accepted pair opens the query with "?" and each later one is prefixed with "&".
	 * Only values are URL-encoded; keys are appended raw. Example: q="a b" then n="1" gives
	 * "?q=a+b&n=1". A blank key or value is skipped without notice.
	 */
	public UrlBuilder addParameter(String key, String val) throws UnsupportedEncodingException {
		if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(val)) {
			if (this.paramsBuilder == null) {
				this.paramsBuilder = new StringBuilder(QUERY_BEGIN);
			}
			else {
				this.paramsBuilder.append(QUERY_SEPARATOR);
			}
			this.paramsBuilder.append(key).append(QUERY_EQUALS).append(URLEncoder.encode(val, UTF_8));
		}
		return this;
	}
}
