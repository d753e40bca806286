package com.bradero.client.android.settings;

import android.content.res.AssetManager;

import com.bradero.client.GlobalSettings;
import com.bradero.client.factory.AbstractInputStreamGlobalSettingsProvider;
import com.bradero.client.factory.SystemPropertiesGlobalSettingsProvider;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global settings provider reading the property files from the application assets: the remote
 * settings from {@value SystemPropertiesGlobalSettingsProvider#BRADERO_CONNECTOR_PROPERTIES_FILE}
 * and the local settings from
 * {@value SystemPropertiesGlobalSettingsProvider#BRADERO_LOCAL_CONNECTOR_PROPERTIES_FILE}. See
 * {@link AbstractInputStreamGlobalSettingsProvider} for the settings format.
 */
public class AssetGlobalSettingsProvider extends AbstractInputStreamGlobalSettingsProvider {

	private static Logger logger = LoggerFactory.getLogger(AssetGlobalSettingsProvider.class);

	private GlobalSettings remoteConnectionSettings;

	private GlobalSettings localConnectionSettings;

	/**
	 * Both files are read once, here. A missing or unreadable file is logged and leaves that settings
	 * object null.
	 * 
	 * @param assetManager
	 *            the asset manager of the application
	 */
	public AssetGlobalSettingsProvider(AssetManager assetManager) {
		if (assetManager == null) {
			throw new IllegalArgumentException("Asset manager must not be null!");
		}
		remoteConnectionSettings = readGlobalSettingsFromAsset(assetManager,
				SystemPropertiesGlobalSettingsProvider.BRADERO_CONNECTOR_PROPERTIES_FILE);
		localConnectionSettings = readGlobalSettingsFromAsset(assetManager,
				SystemPropertiesGlobalSettingsProvider.BRADERO_LOCAL_CONNECTOR_PROPERTIES_FILE);
	}

	/**
	 * readGlobalSettings closes the stream opened here.
	 */
	private GlobalSettings readGlobalSettingsFromAsset(AssetManager assetManager, String fileName) {
		GlobalSettings settings = null;
		try {
			settings = readGlobalSettings(assetManager.open(fileName));
		} catch (IOException e) {
			logger.error("Asset '" + fileName + "' cannot be read: " + e.getMessage(), e);
		}
		return settings;
	}

	@Override
	public GlobalSettings getRemoteConnectionSettings() {
		return remoteConnectionSettings;
	}

	@Override
	public GlobalSettings getLocalConnectionSettings() {
		return localConnectionSettings;
	}
}
