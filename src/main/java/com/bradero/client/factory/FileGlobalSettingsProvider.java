package com.bradero.client.factory;

import com.bradero.client.GlobalSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global settings provider using a local property file for initialization. See
 * {@link AbstractInputStreamGlobalSettingsProvider} for more information about the settings format.
 * Use this provider implementation if every setting should be declared within a
 * static file.
 * <p>
 * IMPORTANT: For security reasons, the client secret has to be exchanged from
 * the client in a secure manner! Same goes for the OAuth2 / antonymous
 * authorization identifiers.
 */
public class FileGlobalSettingsProvider extends AbstractInputStreamGlobalSettingsProvider {

    private static Logger logger = LoggerFactory.getLogger(FileGlobalSettingsProvider.class);
    private GlobalSettings remoteConnectionSettings;
    private GlobalSettings localConnectionSettings;

    /**
     * Both files are read at once, here. A missing file leaves that settings object null without
     * throwing, so the getters can return null.
     */
    public FileGlobalSettingsProvider(File propertyFileForRemoteConnections, File propertyFileForLocalConnections) {
        remoteConnectionSettings = readGlobalSettingsFromFile(propertyFileForRemoteConnections);
        localConnectionSettings = readGlobalSettingsFromFile(propertyFileForLocalConnections);
    }

    /**
     * FileNotFoundException is logged and yields null. When the file opens, readGlobalSettings
     * closes the stream opened here.
     */
    private GlobalSettings readGlobalSettingsFromFile(File file) {
        GlobalSettings retval = null;
        try {
            retval = readGlobalSettings(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            logger.error("File not found: " + e.getMessage(), e);
        }
        return retval;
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
