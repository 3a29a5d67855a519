/*
 * Drives NativeAPI's device actions through Phone, which sends each call over Cordova's bridge and
 * decodes the answer, then checks the effects through Robolectric shadows: started intents,
 * package lookups, location providers, the soft keyboard and the log lines written under analytics
 * tags. Each test gets a fresh Phone whose page has already finished loading, so calls go straight
 * to the plugin. Answers read as a status and then a value: S01 is success, F09 an error and F07
 * an unknown action. The value's first letter gives its type, s for a string and n for a number.
 */
package com.dratafen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/** NativeAPI's actions on the phone itself, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

    /**
     * Rebuilt for every test in start, so each test begins with a freshly launched activity and
     * page.
     */
    private Phone phone;
    /**
     * Shadow of the activity's package manager. The packages and resolve infos added here are what
     * NativeAPI sees when it looks up packages and resolves intents.
     */
    private ShadowPackageManager packageManager;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.finishLoading();
        packageManager = shadowOf(phone.activity.getPackageManager());
    }

    /**
     * Registers a package with only its name and an empty ApplicationInfo, which is enough for a
     * lookup by package name to find it. It declares no activities, so launching it needs the
     * activity and launcher filter that the test adds.
     */
    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        packageManager.installPackage(app);
    }

    /**
     * Returns the newest message logged under a tag. With nothing logged under that tag, get(-1)
     * on the empty list throws.
     */
    private String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void openUrlOpensWebPagesInAViewerAndTheScooterApp() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://goswift.ly/about"));
        // Without a resolver for this exact intent there is no viewer, and openUrl starts nothing,
        // as the next test shows.
        packageManager.addResolveInfoForIntent(view, new ResolveInfo());
        phone.send("openUrl", "https://goswift.ly/about");
        Intent started = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://goswift.ly/about", started.getDataString());

        String scooter = "com.scootnetworks.scoot.scootandroidapp";
        install(scooter);
        ComponentName main = new ComponentName(scooter, scooter + ".MainActivity");
        // The package needs both the activity and a MAIN/LAUNCHER filter before its launcher
        // activity can be found and started for the custom scheme.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        phone.send("openUrl", "scoot://");
        // Only the component is checked: a custom scheme is answered by launching the matching
        // installed package, not by viewing the URL.
        assertEquals(main, shadowOf(phone.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void openUrlDoesNothingWithoutAViewerAndRefusesAnEmptyUrl() throws Exception {
        // These use send rather than call because their answers are ignored; what matters is that
        // no activity was started.
        phone.send("openUrl", "https://goswift.ly/about");
        phone.send("openUrl", "scoot://");
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
        // An empty argument is refused at once with an error answer.
        assertEquals("F09 sExpected one URL.", phone.call("openUrl", ""));
    }

    @Test
    public void isAppInstalledAnswersByPackage() throws Exception {
        install("com.ubercab");
        // The scheme is mapped to a package and answered by whether that package is installed. The
        // answer is the string true or false, not a boolean.
        assertEquals("S01 strue", phone.call("isAppInstalled", "uber://"));
        assertEquals("S01 sfalse", phone.call("isAppInstalled", "twitter://"));
    }

    @Test
    public void isAppInstalledAnswersFalseForOtherSchemesAndNone() throws Exception {
        install("com.waze");
        // The package is installed, yet the answer is false, so only schemes the action knows are
        // looked up. An empty URL is also false rather than an error.
        assertEquals("S01 sfalse", phone.call("isAppInstalled", "waze://"));
        assertEquals("S01 sfalse", phone.call("isAppInstalled", ""));
    }

    @Test
    public void locationServicesAreOnWithEitherProviderAndSettingsOpen() throws Exception {
        LocationManager locationManager = (LocationManager) phone.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Either provider being on is enough. The answer is the number 1 or 0, encoded with n.
        assertEquals("S01 n1", phone.call("areLocationServicesEnabled"));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("S01 n0", phone.call("areLocationServicesEnabled"));

        // Answers OK and starts the system location settings screen.
        assertEquals("S01 sOK", phone.call("openLocationSettings"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void keyboardShowsAndHides() throws Exception {
        InputMethodManager inputMethodManager = (InputMethodManager) phone.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each answer has already come back by the time the shadow input manager is read, so the
        // visibility it reports is already the new one.
        assertEquals("S01 sOK", phone.call("showKeyboard"));
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
        assertEquals("S01 sOK", phone.call("hideKeyboard"));
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
    }

    @Test
    public void analyticsReachTheirServices() throws Exception {
        assertEquals("S01 sOK", phone.call("setGoogleAnalyticsScreenName", "Trip"));
        // The tracker id and screen name appear as hit parameters. The screen name set here stays
        // on the tracker and is carried by the following event hit.
        assertEquals("Hit {&tid=UA-00000000-0, &cd=Trip, &t=screenview}", lastLog("GoogleAnalytics"));
        // The last argument is the event value as text; true becomes ev=1.
        assertEquals("S01 sOK", phone.call("setGoogleAnalyticsEvent", "Search", "Tap", "Muni", "true"));
        assertEquals("Hit {&tid=UA-00000000-0, &cd=Trip, &t=event, &ec=Search, &ea=Tap, &el=Muni, &ev=1}", lastLog("GoogleAnalytics"));

        // An empty parameter string logs only the event name, while a JSON object is turned into a
        // map of its fields.
        assertEquals("S01 sOK", phone.call("setFacebookAnalyticsEvent", "Search", ""));
        assertEquals("Event Search", lastLog("AppEvents"));
        assertEquals("S01 sOK", phone.call("setFacebookAnalyticsEvent", "Search", "{\"mode\":\"bus\",\"stops\":3}"));
        assertEquals("Event Search {mode=bus, stops=3}", lastLog("AppEvents"));
    }

    @Test
    public void eventValuesAreFalseTrueOrANumber() throws Exception {
        // false maps to 0, and any other text is parsed as a number, so 42 passes through
        // unchanged.
        phone.call("setGoogleAnalyticsEvent", "Search", "Tap", "Muni", "false");
        assertTrue(lastLog("GoogleAnalytics").endsWith("&ev=0}"));
        phone.call("setGoogleAnalyticsEvent", "Search", "Tap", "Muni", "42");
        assertTrue(lastLog("GoogleAnalytics").endsWith("&ev=42}"));
        // Text that is neither true, false nor a number fails to parse, and the parse exception's
        // message comes back as the error answer.
        assertEquals("F09 sFor input string: \"many\"", phone.call("setGoogleAnalyticsEvent", "Search", "Tap", "Muni", "many"));
    }

    @Test
    public void firebaseGetInstanceIdAnswersTheSameToken() throws Exception {
        // The token holds only digits and the lowercase letters a to v. A second call must return
        // exactly the same answer, so the id is kept rather than drawn anew.
        String token = phone.call("firebaseGetInstanceId");
        assertTrue(token.matches("S01 s[0-9a-v]+"));
        assertEquals(token, phone.call("firebaseGetInstanceId"));
    }

    @Test
    public void unknownActionsAreInvalidAndHandledOnesValidFromThePageThread() throws Exception {
        // An action NativeAPI does not handle answers with Cordova's invalid-action status.
        assertEquals("F07 sInvalid action", phone.call("getWeather"));

        // The page's calls come on its own thread; addRoutePaths answers from the UI thread.
        Thread pageThread = new Thread(() -> {
            try {
                phone.send("addRoutePaths");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // join only ensures exec has returned on the page thread. The answer arrives later, so
        // await idles the main looper and polls the bridge until it shows up, using the callId
        // that the page thread's send set.
        pageThread.start();
        pageThread.join();
        assertEquals("S01 sOK", phone.await());
    }
}
