package de.vattenfall.SmartHomeManager;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start, as in Cordova's template: loads the launch URL named in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
