/*
 * Checks that Logging.log appends a line with " - ", the caller's class name, " - " and the
 * message to SmartHome.log in the external-storage folder named after the package.
 */
package de.torrorel.geofencing.util;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void writesTheLineToSmartHomeLogInTheAppsFolderOfExternalStorage() throws Exception {
        Logging.log(LoggingTest.class, "geofence entered");

        File log = new File(Environment.getExternalStorageDirectory(), "de.torrorel.geofencing/SmartHome.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The file's text is the failure message, so a mismatch shows what was actually written.
        assertTrue(text, text.contains(" - " + LoggingTest.class.getName() + " - geofence entered"));
    }
}
