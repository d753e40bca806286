/*
 * Builds a new AndroidHttpClientConnectionContext for each call, each one sharing the manager
 * returned by AndroidHttpClientConnectionManager.getInstance.
 */
package com.bradero.client.android.http;

import com.bradero.client.GlobalSettings;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.HttpConnectionContextFactory;

public class AndroidHttpClientConnectionContextFactory implements HttpConnectionContextFactory {

	@Override
	public HttpConnectionContext createConnectionContext(GlobalSettings globalSettings) {
		return new AndroidHttpClientConnectionContext(globalSettings);
	}


}
