/*
 * Configures log4j once, in the static initializer, to write DEBUG-level output to a rolling file
 * in a folder on external storage. The folder is named after the App package and is created if
 * missing. log fetches a per-class Logger from a cache and writes the text at debug level.
 */
package de.torrorel.geofencing.util;

import android.os.Environment;

import de.torrorel.geofencing.App;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Logging 
{
  /**
   * Read only once, by the static block, so assigning a new value afterwards does not change the
   * file in use.
   */
  public static String LOG_FILE = "SmartHome.log";
  
  /**
   * Declared before the static block so it is already set when getPublicStorageDir reads it during
   * class initialization.
   */
  public static final String PUBLIC_STORAGE_DIR = Environment.getExternalStorageDirectory() + File.separator + App.class.getPackage().getName();
  
  private static final Map<Class<?>, Logger> loggers;
  
  static
  {
	String filename = getPublicStorageDir() + File.separator + LOG_FILE;
    LogConfigurator logConfigurator = new LogConfigurator();
    logConfigurator.setFileName(filename);
    logConfigurator.setRootLevel(Level.DEBUG);
    // Rolls over at 131072 bytes and keeps up to five backup files.
    logConfigurator.setMaxFileSize(1024 * 128);
    logConfigurator.setMaxBackupSize(5);
    logConfigurator.setFilePattern("%d - %c - %m%n");
    logConfigurator.configure();
    loggers = new HashMap<Class<?>, Logger>();
  }
  
  public static final void log(Class<?> clazz, String text)
  {
    Logger logger = getLogger(clazz);
    logger.debug(text);
  }
  
  private static Logger getLogger(Class<?> clazz)
  {
    Logger result = loggers.get(clazz);
    if (result == null)
    {
      result = Logger.getLogger(clazz);
      loggers.put(clazz, result);
    }
    return result;
  }
  
  private static File getPublicStorageDir() 
  {
    File file = new File(Logging.PUBLIC_STORAGE_DIR);
    if (!file.exists())
    {
      file.mkdirs();
    }
    return file;
  }

}
