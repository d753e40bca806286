/*
 * Starts MainActivity as the manifest declares it and checks through Cordova's PluginManager that
 * config.xml loads GeofencingPlugin and GPCookieStore under their service names. It then sends an
 * unknown action to each of them through JsBridge and expects a refusal.
 */
package de.vattenfall.SmartHomeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torrorel.cookiestore.GPCookieStore;
import de.torrorel.geofencing.GeofencingPlugin;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.JsBridge;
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
        // The activity's SystemWebView is looked up under id 100, the same id JsBridge uses.
        SystemWebView webView = (SystemWebView) activity.findViewById(100);
        PluginManager pluginManager = webView.getCordovaWebView().getPluginManager();
        assertTrue(pluginManager.getPlugin("GeofencingPlugin") instanceof GeofencingPlugin);
        assertTrue(pluginManager.getPlugin("GPCookieStore") instanceof GPCookieStore);
    }

    @Test
    public void unknownActionsAreRefusedToJavaScript() throws Exception {
        JsBridge js = new JsBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        for (String service : new String[] { "GeofencingPlugin", "GPCookieStore" }) {
            // Read without idling the looper, so the refusal must come back during exec itself. It
            // is a failed answer with Cordova's INVALID_ACTION status.
            JsBridge.Answer answer = js.answer(js.exec(service, "noSuchAction", "[]"));
            assertFalse(answer.ok);
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answer.status);
        }
    }
}
