/*
 * Saves WebView cookies into SharedPreferences and restores them, driven from the Cordova bridge
 * through execute. Each saved cookie is stored under its own name, and ALL_COOKIE_KEYS holds a
 * comma-terminated list of those names, which getCookies and removeCookies read to find them. The
 * CookieManager and SharedPreferences handles are static and shared by all instances. Every entry
 * point reassigns mCookieStore before the private helpers use it, and those helpers depend on that
 * assignment having happened.
 */
package de.torrorel.cookiestore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("NewApi")
public class GPCookieStore extends CordovaPlugin {

    private static final String PORTAL_HOST_URL = "https://energy-portal.example/portal";
    private static final String BRADERO_HOST_URL = "https://global.telekom.com/gcp-web/";
    private static final String SHARED_PREFERENCES_KEY = "de.vattenfall.SmartHomeManager";
    private static final String ALL_COOKIE_KEYS = "All_KEYS";
    private static final String JSESSIONID = "JSESSIONID";
    private static final String GCPSESSIONID = "GCPSESSIONID";

    // Here we will store our cookies
    private static CookieManager mCookieManager = null;

    // Here we will store shared preferences
    private static SharedPreferences mCookieStore = null;

    public GPCookieStore()  {
        mCookieManager = CookieManager.getInstance();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        
        boolean ret = true;
    	
        // Each known action runs synchronously and then reports success with no payload.
        // getCookies receives the activity as its Context.
        if(action.equals("getCookies")) {
            getCookies(cordova.getActivity());
        } else if(action.equals("addCookies")) {
        	addCookies();
        } else if(action.equals("removeCookies")) {
        	removeCookies();
        } else {
            // Unknown actions return false; the three known ones return true and answer success.
            ret = false;
        }
        if (ret) {
            callbackContext.success();
        }
        
        return ret;
        
    }

    /**
     * Snapshots only the portal cookies. Each pair is stored under its trimmed name, and
     * ALL_COOKIE_KEYS is overwritten with just these names, so names listed earlier drop out of
     * the list.
     */
    private void addCookies() {

        mCookieStore = cordova.getActivity().getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        StringBuilder stringBuilder = new StringBuilder();

        String[] portalCookies = getCookiesForDomain(PORTAL_HOST_URL);
        for (String cookie : portalCookies) {
            // Limit 2 keeps any "=" inside the value. For "a=1; b=2" the parts are "a=1" and "
            // b=2"; trimming gives names a and b and leaves "a,b," in the list.
            String[] cookieString = cookie.split("=", 2);
            stringBuilder.append(cookieString[0].trim()).append(",");
            addCookieToSharedPreferences(cookieString[0].trim(), cookieString[1].trim());
        }

        addCookieToSharedPreferences(ALL_COOKIE_KEYS, stringBuilder.toString());

    }

    /**
     * Clears all WebView cookies, then restores the saved ones: GCPSESSIONID goes to
     * BRADERO_HOST_URL, every other name to PORTAL_HOST_URL. removeAllCookies is used on API 21
     * and above, removeAllCookie below.
     */
    @SuppressLint("NewApi")
	public void getCookies(Context mContext) {

        if (Build.VERSION.SDK_INT >= 21) {
            mCookieManager.removeAllCookies(null);
        } else {
            mCookieManager.removeAllCookie();
        }

        mCookieStore = mContext.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        // String.split drops trailing empty strings, so the stored "a,b," yields exactly a and b.
        String[] cookieKeys = getCookieKeys();

        for (String key : cookieKeys) {
            String value = getCookieFromSharedPreferences(key);

            if (!key.equals(GCPSESSIONID)) {
                mCookieManager.setCookie(PORTAL_HOST_URL, key + "=" + value);
            } else {
                mCookieManager.setCookie(BRADERO_HOST_URL, key + "=" + value);
            }
        }

        // Arrays.toString joins the keys as "[a, b]", so this is a substring test: any saved key
        // that contains isRememberMe suppresses the default isRememberMe=true.
        if (!Arrays.toString(cookieKeys).contains("isRememberMe")) {
            mCookieManager.setCookie(PORTAL_HOST_URL, "isRememberMe=true");
        }

    }

    /**
     * Clears the WebView jar, deletes every listed cookie and then the list itself, and finally
     * sets isRememberMe=true on the portal.
     */
    private void removeCookies() {

        if (Build.VERSION.SDK_INT >= 21) {
            mCookieManager.removeAllCookies(null);
        } else {
            mCookieManager.removeAllCookie();
        }

        mCookieStore = cordova.getActivity().getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        String[] cookieKeys = getCookieKeys();

        for (String key : cookieKeys) {
            removeCookieFromSharedPreferences(key);
        }

        removeCookieFromSharedPreferences(ALL_COOKIE_KEYS);

        mCookieManager.setCookie(PORTAL_HOST_URL, "isRememberMe=true");

    }

    /**
     * Stores the current JSESSIONID from the portal and GCPSESSIONID from BRADERO_HOST_URL. Unlike
     * addCookies, it appends to ALL_COOKIE_KEYS and does not replace it. Values are always
     * rewritten; a name is appended only when it is not already listed.
     */
    public void saveCurrentJSessionID(Context mContext) {

        mCookieStore = mContext.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        String allPreviousCookies = getCookieFromSharedPreferences(ALL_COOKIE_KEYS);
        StringBuilder stringBuilder = new StringBuilder();

        String[] portalCookies = getCookiesForDomain(PORTAL_HOST_URL);
        String[] braderoCookies = getCookiesForDomain(BRADERO_HOST_URL);

        for (String cookieString : portalCookies) {
            String[] cookie = cookieString.trim().split("=", 2);
            if (cookie[0].equals(JSESSIONID)) {
                // contains is a substring test on the comma list, so any listed name that includes
                // this one also prevents the append. The value is written either way.
                if (allPreviousCookies == null || !allPreviousCookies.contains(cookie[0])) {
                    stringBuilder.append(cookie[0]).append(",");
                }
                addCookieToSharedPreferences(cookie[0], cookie[1]);
            }
        }

        for (String cookieString : braderoCookies) {
            String[] cookie = cookieString.trim().split("=", 2);
            if (cookie[0].equals(GCPSESSIONID)) {
                if (allPreviousCookies == null || !allPreviousCookies.contains(cookie[0])) {
                    stringBuilder.append(cookie[0]).append(",");
                }
                addCookieToSharedPreferences(cookie[0], cookie[1]);
            }
        }

        // Example: a stored "a," plus the new "JSESSIONID," gives "a,JSESSIONID,". An empty
        // builder leaves the list as it was.
        if (allPreviousCookies == null) {
            allPreviousCookies = stringBuilder.toString();
        } else {
            allPreviousCookies = allPreviousCookies + stringBuilder.toString();
        }
        
        addCookieToSharedPreferences(ALL_COOKIE_KEYS, allPreviousCookies);
        
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * so a read right after this call sees the new value.
     */
    private void addCookieToSharedPreferences(String key, String value) {
    	
        SharedPreferences.Editor editor = mCookieStore.edit();
        editor.putString(key, value);
        editor.apply();
        
    }

    private String getCookieFromSharedPreferences(String key) {
        return mCookieStore.getString(key, null);
    }

    private void removeCookieFromSharedPreferences(String key) {
        SharedPreferences.Editor editor = mCookieStore.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * getCookie returns the URL's cookies as "name=value; name=value", or null when there are
     * none. A null or blank result gives an empty array, so callers loop zero times.
     */
    private String[] getCookiesForDomain(String url) {
        String allCookies = mCookieManager.getCookie(url);
        return !empty(allCookies) ? allCookies.split(";") : new String[0];
    }

    private String[] getCookieKeys() {
        String allCookieKeys = getCookieFromSharedPreferences(ALL_COOKIE_KEYS);
        return !empty(allCookieKeys) ? allCookieKeys.split(",") : new String[0];
    }

    private boolean empty(String string) {
        return string == null || string.trim().isEmpty();
    }
    
}
