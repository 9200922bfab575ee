/*
 * Hosts the web app: once Cordova's own onCreate has set up the activity, it loads the page at
 * launchUrl.
 */
package com.mr.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The example Cordova app that hosts the plugin, as the cordova CLI generates it. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
