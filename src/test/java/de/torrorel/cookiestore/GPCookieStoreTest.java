/*
 * Drives the GPCookieStore plug-in's actions through a JsBridge on a launched MainActivity, using
 * Robolectric's CookieManager and the app's SharedPreferences. The preferences hold each cookie
 * value under its name, plus a comma-terminated list of the names under All_KEYS. Each test seeds
 * one side, runs an action, and checks the other. Portal and client-host cookies are handled
 * apart: addCookies saves only portal cookies, getCookies restores each saved cookie to its host,
 * and removeCookies clears both sides and sets isRememberMe on the portal again.
 */
package de.torrorel.cookiestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import de.vattenfall.SmartHomeManager.MainActivity;

import java.util.Collections;

import org.apache.cordova.engine.JsBridge;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cookie-store plug-in through Cordova's bridge, with Robolectric's CookieManager. */
@RunWith(RobolectricTestRunner.class)
public class GPCookieStoreTest {

    /**
     * The two URLs whose cookies the plug-in reads and writes.
     */
    private static final String PORTAL = "https://energy-portal.example/portal";
    private static final String CLIENT_HOST = "https://global.telekom.com/gcp-web/";

    private MainActivity activity;
    private JsBridge js;
    private CookieManager cookies;
    private SharedPreferences saved;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume so that Cordova has loaded
        // its plug-ins before any exec.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsBridge(activity);
        cookies = CookieManager.getInstance();
        // Mode 0 is MODE_PRIVATE; the plug-in must use this same file for the seeded values to
        // count.
        saved = activity.getSharedPreferences("de.vattenfall.SmartHomeManager", 0);
    }

    private void execAnsweringSuccess(String action) throws Exception {
        // exec returns a callback id, and answer gives the reply to it; ok means the plug-in
        // reported success.
        assertTrue(js.answer(js.exec("GPCookieStore", action, "[]")).ok);
    }

    @Test
    public void addCookiesSavesEveryPortalCookieUnderItsName() throws Exception {
        // This stale list must be replaced, not appended to, by addCookies.
        saved.edit().putString("All_KEYS", "stale,").commit();
        cookies.setCookie(PORTAL, "JSESSIONID=j1");
        // The value contains "=", so the split must happen at the first "=": "token=a=b==" is
        // saved as "a=b==".
        cookies.setCookie(PORTAL, "token=a=b==");
        cookies.setCookie(CLIENT_HOST, "GCPSESSIONID=g1");
        execAnsweringSuccess("addCookies");
        assertEquals("JSESSIONID,token,", saved.getString("All_KEYS", null));
        assertEquals("j1", saved.getString("JSESSIONID", null));
        assertEquals("a=b==", saved.getString("token", null));
        // The client-host cookie is not saved by addCookies.
        assertNull(saved.getString("GCPSESSIONID", null));
    }

    @Test
    public void getCookiesRestoresSavedCookiesToTheirHosts() throws Exception {
        saved.edit().putString("All_KEYS", "JSESSIONID,GCPSESSIONID,token,").putString("JSESSIONID", "j1")
                .putString("GCPSESSIONID", "g1").putString("token", "a=b").commit();
        // Must be gone after getCookies, so the portal cookies are cleared before the saved ones
        // are set.
        cookies.setCookie(PORTAL, "old=1");
        execAnsweringSuccess("getCookies");
        // The saved cookies come back in the order listed, followed by isRememberMe=true.
        assertEquals("JSESSIONID=j1; token=a=b; isRememberMe=true", cookies.getCookie(PORTAL));
        assertEquals("GCPSESSIONID=g1", cookies.getCookie(CLIENT_HOST));

        // When isRememberMe is itself saved as false, the saved value stands and no second
        // isRememberMe is added; GCPSESSIONID is no longer listed, so the client host ends up with
        // no cookie.
        saved.edit().putString("All_KEYS", "isRememberMe,").putString("isRememberMe", "false").commit();
        execAnsweringSuccess("getCookies");
        assertEquals("isRememberMe=false", cookies.getCookie(PORTAL));
        assertNull(cookies.getCookie(CLIENT_HOST));
    }

    @Test
    public void removeCookiesClearsAllButSetsRememberMeAgain() throws Exception {
        saved.edit().putString("All_KEYS", "JSESSIONID,GCPSESSIONID,").putString("JSESSIONID", "j1")
                .putString("GCPSESSIONID", "g1").commit();
        cookies.setCookie(PORTAL, "JSESSIONID=j1");
        cookies.setCookie(CLIENT_HOST, "GCPSESSIONID=g1");
        execAnsweringSuccess("removeCookies");
        // Every preference is removed, All_KEYS included.
        assertEquals(Collections.emptyMap(), saved.getAll());
        assertEquals("isRememberMe=true", cookies.getCookie(PORTAL));
        assertNull(cookies.getCookie(CLIENT_HOST));
    }

    @Test
    public void saveCurrentJSessionIdSavesOnlyTheSessionsAndListsEachNameOnce() {
        // The plug-in instance Cordova created is taken from the activity's web view, so
        // saveCurrentJSessionID can be called directly.
        SystemWebView webView = (SystemWebView) activity.findViewById(100);
        GPCookieStore store = (GPCookieStore) webView.getCordovaWebView().getPluginManager().getPlugin("GPCookieStore");
        saved.edit().putString("All_KEYS", "JSESSIONID,").putString("JSESSIONID", "j1").commit();
        cookies.setCookie(PORTAL, "other=x");
        cookies.setCookie(PORTAL, "JSESSIONID=j2");
        cookies.setCookie(CLIENT_HOST, "JSESSIONID=elsewhere");
        cookies.setCookie(CLIENT_HOST, "GCPSESSIONID=g2");
        store.saveCurrentJSessionID(activity);
        // Calling it a second time must not list any name twice: JSESSIONID was already listed and
        // GCPSESSIONID is added once.
        store.saveCurrentJSessionID(activity);
        assertEquals("JSESSIONID,GCPSESSIONID,", saved.getString("All_KEYS", null));
        // The portal's JSESSIONID replaces the saved j1, and the client host's JSESSIONID does not
        // override it; other is not saved.
        assertEquals("j2", saved.getString("JSESSIONID", null));
        assertEquals("g2", saved.getString("GCPSESSIONID", null));
        assertNull(saved.getString("other", null));
    }
}
