package com.bradero.client;

public interface HttpConnectionContextFactory {

	/**
	 * Factory method to create a HttpConnectionContext
	 */
	public HttpConnectionContext createConnectionContext(GlobalSettings gbl);
}
