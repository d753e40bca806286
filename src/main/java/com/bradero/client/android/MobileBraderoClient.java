package com.bradero.client.android;

import android.content.Context;

import com.bradero.client.GlobalSettingsProvider;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.android.http.AndroidHttpClientConnectionContextFactory;
import com.bradero.client.android.settings.AssetGlobalSettingsProvider;
import com.bradero.client.factory.ConnectionFactory;

/**
 * Overview facade class for handling BRADERO calls. This class is a marker class for your application specific objects and describes
 * all parameter which are used for handling BRADERO communication.
 * 
 * 
 */
public class MobileBraderoClient {

	/** The connection factory. */
	private final ConnectionFactory connectionFactory;

	/**
	 * Instantiates a new bradero client using the default {@link AssetGlobalSettingsProvider} to load global settings from the default file
	 * in the application assets directory.
	 */
	public MobileBraderoClient(Context context) {
		GlobalSettingsProvider provider = new AssetGlobalSettingsProvider(context.getAssets());
		this.connectionFactory = new ConnectionFactory(provider);
		this.connectionFactory.setConnectionContextFactory(new AndroidHttpClientConnectionContextFactory());
		this.connectionFactory.setWebSocketConnectionFactory(null);
	}

	/**
	 * Instantiates a new bradero client using the given {@link GlobalSettingsProvider} to load global settings.
	 * 
	 * @param provider
	 *            global settings provider used for loading global settings
	 */
	public MobileBraderoClient(Context context, GlobalSettingsProvider provider) {
		this.connectionFactory = new ConnectionFactory(provider);
		this.connectionFactory.setConnectionContextFactory(new AndroidHttpClientConnectionContextFactory());
		this.connectionFactory.setWebSocketConnectionFactory(null);
	}

	/**
	 * Sets the persistent token storage.
	 * 
	 * @param tokenStorage
	 *            the new token storage
	 */
	public void setTokenStorage(PersistentTokenStorage tokenStorage) {
		this.connectionFactory.setTokenStorage(tokenStorage);
	}

	/**
	 * Gets the {@link ConnectionFactory}.
	 * 
	 * @return the connection factory
	 */
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

}
