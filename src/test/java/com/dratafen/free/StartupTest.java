/*
 * Covers what MainActivity does on its own across start-up and lifecycle changes, read through
 * Phone: the update dialog shown when Play services are unavailable, when GPS fixes reach the page
 * as JavaScript, and how location updates stop and resume with the activity. onAppOpen is sent
 * without waiting for the page to load, so it is the expected last script whenever no fix has been
 * forwarded.
 */
package com.dratafen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static final String APP_OPEN = "EVENT_HANDLERS.onAppOpen();";

    @Test
    public void withoutPlayServicesUpdateOpensThePlayStoreAndClosesTheApp() {
        Phone phone = new Phone();
        // The dialog is already showing after launch, with no call to finishLoading.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(dialog).getTitle());
        // The dialog cannot be dismissed, and the activity keeps running until the button is
        // pressed.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(phone.activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's effects, starting the store page and finishing, run before they
        // are checked.
        Phone.idle();

        Intent intent = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms", intent.getDataString());
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void gpsFixesReachThePageOnceItHasLoaded() throws Exception {
        Phone phone = new Phone();
        phone.finishLoading();
        phone.sendFix(37.5, -122.25);
        assertEquals("EVENT_HANDLERS.onAppleLocationUpdate(37.5, -122.25);", phone.lastJavascript());
    }

    @Test
    public void noFixSendsNothingAndAFixBeforeThePageLoadsIsHeld() throws Exception {
        Phone none = new Phone();
        none.finishLoading();
        assertEquals(APP_OPEN, none.lastJavascript());

        Phone held = new Phone();
        // A fix that arrives before the page loads is not sent at once; finishLoading delivers the
        // held fix.
        held.sendFix(51.5, -0.125);
        assertEquals(APP_OPEN, held.lastJavascript());
        held.finishLoading();
        assertEquals("EVENT_HANDLERS.onAppleLocationUpdate(51.5, -0.125);", held.lastJavascript());
    }

    @Test
    public void withoutTheLocationPermissionTheAppStillStartsAndResumes() throws Exception {
        Phone phone = new Phone(false);
        phone.finishLoading();
        // A full pause-to-resume cycle without location permission must not crash, and no location
        // script is sent.
        phone.controller.pause().stop().restart().resume();
        assertEquals(APP_OPEN, phone.lastJavascript());
    }

    @Test
    public void stopEndsUpdatesAndResumeWatchesAgainOnce() throws Exception {
        Phone phone = new Phone();
        phone.finishLoading();
        phone.controller.pause().stop();
        LocationManager locationManager = (LocationManager) phone.activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Stopping removes every location listener, so a fix sent while stopped reaches nothing.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        phone.sendFix(1.5, 2.5);
        assertEquals(APP_OPEN, phone.lastJavascript());

        // Resuming sends the page onAppOpen, then the last known fix.
        phone.controller.restart().resume();
        assertEquals("EVENT_HANDLERS.onAppleLocationUpdate(1.5, 2.5);", phone.lastJavascript());
        // Exactly one listener after resuming shows that resume registers once rather than adding
        // to a leftover listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        phone.sendFix(3.5, 4.5);
        assertEquals("EVENT_HANDLERS.onAppleLocationUpdate(3.5, 4.5);", phone.lastJavascript());
    }
}
