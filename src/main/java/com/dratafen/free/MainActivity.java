package com.dratafen.free;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/*
 * The main CordovaActivity for the Swiftly app.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must run before loadUrl so the Cordova activity is set up.
        super.onCreate(savedInstanceState);

        // load the launch page
        loadUrl(launchUrl);

    }

}
