/*
 * Cordova plugin that, on initialization, checks Google Play Services, starts GPS location
 * watching and swaps in a web view client that records when the page has finished loading.
 * Location fixes, from the last known GPS reading or from the listener, are stored as strings.
 * They are pushed to the page's EVENT_HANDLERS object by evaluating JavaScript, but only after the
 * page has loaded and both coordinates are set. Watching stops in onStop and restarts in onResume,
 * which also tells the page the app was reopened.
 */
package ly.goswift.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class Startup extends CordovaPlugin {

    /**
     * Set only by the page-finished callback; fixes that arrive earlier stay in the coordinate
     * fields and are sent when it flips.
     */
    private boolean frontendHasStarted;
    /**
     * Empty until the first non-null fix; sendLocationToFrontend reads the empty string as no fix
     * yet.
     */
    private String latitude;
    private String longitude;

    /**
     * Both are replaced on each watchLocation call and stay null until the first one, which
     * stopWatchingLocation checks for.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;

    public Startup() {
        super();
        this.frontendHasStarted = false;
        this.latitude = "";
        this.longitude = "";
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The dialog is shown without waiting, so location watching and the client swap below
        // still run even when services are missing.
        checkGooglePlayServices();
        watchLocation();
        startFrontend();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // notify frontend when reopened from background
        WebView nativeWebView = (WebView)webView.getEngine().getView();
        String js = "EVENT_HANDLERS.onAppOpen();";
        nativeWebView.evaluateJavascript(js, null);

        // restart watching location
        watchLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener so GPS updates stop arriving while the activity is stopped.
        stopWatchingLocation();
    }

    private void checkGooglePlayServices() {

        // check if user has up to date collection of google play services
        Activity activity = cordova.getActivity();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any code other than SUCCESS, such as a missing or outdated install, leads to the
        // non-cancelable dialog below.
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        // if not, report the problem & close app
        if(result != ConnectionResult.SUCCESS) {

            // dialog to report problem to user
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("Update Required")
                    .setMessage("To use Swiftly, you must have updated Google Play Services.")
                    .setCancelable(false)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // open Google Play Services in the Play Store
                            String uri = "https://play.google.com/store/apps/details?id=com.google.android.gms";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            // The store page is launched before the activity finishes, so the user
                            // lands in the Play Store as this app closes.
                            cordova.getActivity().startActivity(intent);
                            // close the app
                            closeApp();
                        }
                    })
                    .create();
            alertDialog.show();

        }

    }

    private void closeApp() {
        Activity activity = cordova.getActivity();
        activity.finish();
    }

    private void startFrontend() {

        // replace the web view client that listens for when we're done starting the front end
        SystemWebViewEngine engine = (SystemWebViewEngine)webView.getEngine();
        // Subclassing the Cordova client and calling super keeps its default page handling while
        // adding the start flag.
        SystemWebViewClient webViewClient = new SystemWebViewClient(engine) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                frontendHasStarted = true;
                // Sends any fix that arrived while the page was still loading.
                sendLocationToFrontend();
            }
        };
        WebView nativeWebView = (WebView)webView.getEngine().getView();
        nativeWebView.setWebViewClient(webViewClient);

    }

    private void stopWatchingLocation() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void watchLocation() {

        // Unregisters the old listener first so repeated calls from onResume never leave two
        // listeners attached.
        stopWatchingLocation();

        // get location manager and listener
        Activity activity = cordova.getActivity();
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new SwiftlyLocationListener();

        // Without the location permission nothing is watched; the next onResume tries again.
        try {
            // request GPS location updates:
            // every second, or 1 meter
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L,
                    1.0f,
                    locationListener
            );

            // use last known GPS location right away
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // May be null when GPS has no cached fix; setLocation ignores null.
            setLocation(location);

        } catch (SecurityException e) {}

    }

    private class SwiftlyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }

    private void setLocation(Location location) {
        if (location != null) {
            // Concatenation turns the double into decimal text, so 51.5 becomes "51.5", which is
            // later placed directly into the script.
            this.latitude = "" + location.getLatitude();
            this.longitude = "" + location.getLongitude();
            sendLocationToFrontend();
        }
    }

    private void sendLocationToFrontend() {
        // Waits until the page has loaded and a fix exists; setLocation updates both fields
        // together, so they are either both empty or both set.
        if (this.frontendHasStarted && !this.latitude.isEmpty() && !this.longitude.isEmpty()) {
            WebView nativeWebView = (WebView)webView.getEngine().getView();
            // With latitude "51.5" and longitude "-0.12" this builds
            // EVENT_HANDLERS.onAppleLocationUpdate(51.5, -0.12);.
            String js = "EVENT_HANDLERS.onAppleLocationUpdate(" + this.latitude + ", " + this.longitude + ");";
            nativeWebView.evaluateJavascript(js, null);
        }
    }

}
