/*
 * Checks what launching MainActivity alone does, before the page reports it has loaded: the
 * WebView loads the bundled index page from the app's assets, its WebViewClient is a nested class
 * of Startup, and crash reporting and both analytics SDKs have each written their first log line.
 */
package com.dratafen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ly.goswift.jsbridge.Startup;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsThePageAndStartsBothPlugins() {
        Phone phone = new Phone();

        assertEquals("file:///android_asset/www/index.html", shadowOf(phone.webView).getLastLoadedUrl());
        // Startup watches for the page to finish loading; NativeAPI set up crash reporting and analytics.
        assertEquals(Startup.class, shadowOf(phone.webView).getWebViewClient().getClass().getEnclosingClass());
        // Only the first log line under each tag is checked, so these must be the first messages
        // those libraries log after launch.
        assertTrue(ShadowLog.getLogsForTag("Fabric").get(0).msg.startsWith("Started Crashlytics"));
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.startsWith("New tracker UA-00000000-0"));
        assertTrue(ShadowLog.getLogsForTag("FacebookSdk").get(0).msg.startsWith("Initialized"));
    }
}
