package de.vattenfall.SmartHomeManager;

import static org.junit.Assert.assertTrue;

import de.torrorel.cookiestore.GPCookieStore;
import de.torrorel.geofencing.GeofencingPlugin;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity built through the manifest, Cordova loading both plug-ins from config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsFromConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = (SystemWebView) activity.findViewById(100);
        PluginManager pluginManager = webView.getCordovaWebView().getPluginManager();
        assertTrue(pluginManager.getPlugin("GeofencingPlugin") instanceof GeofencingPlugin);
        assertTrue(pluginManager.getPlugin("GPCookieStore") instanceof GPCookieStore);
    }
}
