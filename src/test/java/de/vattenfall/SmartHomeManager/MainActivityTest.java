package de.vattenfall.SmartHomeManager;

import static org.junit.Assert.assertTrue;

import de.torrorel.cookiestore.GPCookieStore;
import de.torrorel.geofencing.GeofencingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsFromConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.appView.getPluginManager().getPlugin("GeofencingPlugin") instanceof GeofencingPlugin);
        assertTrue(activity.appView.getPluginManager().getPlugin("GPCookieStore") instanceof GPCookieStore);
    }
}
