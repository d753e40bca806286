/*
 * Loads remote and local connection settings once, in the constructor, from two class-path
 * resources and passes each stream it finds to the inherited readGlobalSettings. The two getters
 * only return those stored objects; a missing resource is logged at debug level and leaves its
 * settings null.
 */
package com.bradero.client.factory;

import com.bradero.client.GlobalSettings;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the global settings from a property file that is located in the class
 * path.
 * 
 * 
 */
public class SystemPropertiesGlobalSettingsProvider extends AbstractInputStreamGlobalSettingsProvider {

  public static final String BRADERO_CONNECTOR_PROPERTIES_FILE = "bradero.connector.properties";

  public static final String BRADERO_LOCAL_CONNECTOR_PROPERTIES_FILE = "bradero.local.connector.properties";

  private static Logger logger = LoggerFactory.getLogger(SystemPropertiesGlobalSettingsProvider.class);

  private GlobalSettings remoteConnectionSettings;

  private GlobalSettings localConnectionSettings;

  /** Default constructor. */
  public SystemPropertiesGlobalSettingsProvider() {
    remoteConnectionSettings = loadGlobalSettingsFromFile(BRADERO_CONNECTOR_PROPERTIES_FILE);
    localConnectionSettings = loadGlobalSettingsFromFile(BRADERO_LOCAL_CONNECTOR_PROPERTIES_FILE);
  }

  private GlobalSettings loadGlobalSettingsFromFile(String filename) {
    GlobalSettings settings = null;
    // The class loader resolves the name from the class-path root, not relative to this package,
    // and returns null when no such resource exists.
    InputStream in = getClass().getClassLoader().getResourceAsStream(filename);
    if (in == null) {
      logger.debug("Property file '{}' not found.", filename);
    } else {
      settings = readGlobalSettings(in);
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
