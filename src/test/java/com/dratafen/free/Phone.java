/*
 * Wraps a Robolectric-launched MainActivity so that tests can act as the page. The constructor
 * grants permissions and launches the activity, and finishLoading opens Cordova's bridge; only
 * after that can send, await and call talk to NativeAPI. Calls go out through ExposedJsApi.exec,
 * and answers come back as Cordova's queued message string, which answer searches by callback id.
 * The unmatched message text and the last call id are kept between calls, so await continues from
 * where send left off.
 */
package com.dratafen.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The phone's part around the app, through Robolectric: it installs and starts MainActivity, lets
 * the page finish loading, sends GPS fixes, and calls NativeAPI as the page's cordova.exec does,
 * through Cordova's _cordovaNative bridge, reading the answers as the page gets them.
 */
public class Phone {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final SystemWebView webView;
    private ExposedJsApi page;
    /**
     * Secret returned by the gap_init prompt; every exec and retrieveJsMessages call must present
     * it.
     */
    private int bridgeSecret;
    /**
     * Counter behind the callback ids. It is pre-incremented, so the first call is NativeAPI1.
     */
    private int callbackId;
    /**
     * Id of the most recent send. It is package-visible so a test can keep it and await that call
     * later.
     */
    String callId;
    /**
     * Messages received so far. Each send replaces them with exec's reply, and await appends
     * whatever polling returns.
     */
    private String messages;

    public Phone() {
        this(true);
    }

    /** Without the location permission, as where the user has not granted it at run time. */
    public Phone(boolean locationGranted) {
        // A targetSdkVersion 22 app gets the permissions of its manifest at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Permissions must be granted before setup, because setup runs the activity through its
        // create, start and resume callbacks.
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is taken to be the first child of the content view.
        webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page has loaded, and its cordova.js has opened the bridge, polling for answers. */
    public void finishLoading() throws Exception {
        // Calls the installed WebViewClient's onPageFinished directly, because Robolectric's
        // WebView never loads the page itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // The engine's bridge is private, so it is read by reflection; renaming that field breaks
        // every test that finishes loading.
        Field bridge = SystemWebViewEngine.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        CordovaBridge cordovaBridge = (CordovaBridge) bridge.get(webView.getCordovaWebView().getEngine());
        // Sends the same prompt cordova.js sends at start-up; the bridge answers with the secret
        // as decimal text.
        bridgeSecret = Integer.parseInt(cordovaBridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:0"));
        // The object the engine registered under _cordovaNative. exec and retrieveJsMessages are
        // called on it directly.
        page = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /**
     * Simulates a GPS fix stamped with the current time.
     */
    public void sendFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the main looper so the app's listener, and any JavaScript it sends, have run before
        // this returns.
        idle();
    }

    public String lastJavascript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a NativeAPI action with its arguments as the page's cordova.exec does, and returns the
     * answer if it came back at once: the status, then the message as Cordova encodes it
     * ("S01 strue", "F09 sExpected one URL.", "S01 n1", "S01 N").
     */
    public String send(String action, Object... args) throws Exception {
        // Ids take the form of the service name plus a counter, and are unique within one Phone.
        callId = "NativeAPI" + ++callbackId;
        // Arguments go as a JSON array string. exec returns whatever messages are already queued,
        // which may be none.
        messages = page.exec(bridgeSecret, "NativeAPI", action, callId, new JSONArray(Arrays.asList(args)).toString());
        return answer(messages, callId);
    }

    public String await() throws Exception {
        return await(callId);
    }

    /** Waits for the answer to a call, polling for it as the page does; null if none comes. */
    public String await(String id) throws Exception {
        // At most 500 rounds of about 10 ms each, so roughly five seconds pass before it gives up
        // and returns null.
        for (int wait = 0; wait < 500; wait++) {
            String answer = answer(messages, id);
            if (answer != null) {
                return answer;
            }
            // Idling first lets answers posted to the UI thread be produced before the next poll.
            idle();
            Thread.sleep(10);
            // Polls the queue as the page does. Messages for other callbacks stay in the buffer
            // for later awaits.
            String more = page.retrieveJsMessages(bridgeSecret, false);
            // Appends the new messages to the old ones, keeping whichever side is not null.
            messages = messages == null ? more : more == null ? messages : messages + more;
        }
        return null;
    }

    /**
     * Sends, then waits for that same call's answer; returns null if none arrives in time.
     */
    public String call(String action, Object... args) throws Exception {
        send(action, args);
        return await();
    }

    /** Finds the answer to one callback in the page's messages, each "length message". */
    private static String answer(String messages, String id) {
        // Example: in "20 S01 NativeAPI1 strue" the first space is at index 2, so end = 2 + 1 + 20
        // = 23. The message splits into S01, NativeAPI1 and strue, and the answer is "S01 strue".
        for (int at = 0; messages != null && at < messages.length(); ) {
            int space = messages.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            // Splitting into at most three parts keeps spaces inside the payload intact; the
            // middle part is the callback id.
            String[] message = messages.substring(space + 1, end).split(" ", 3);
            if (message[1].equals(id)) {
                return message[0] + " " + message[2];
            }
            at = end;
        }
        // Returning null means no message for the id has arrived yet, which await takes as a
        // reason to keep polling.
        return null;
    }
}
