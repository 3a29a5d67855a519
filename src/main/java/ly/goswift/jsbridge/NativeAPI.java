/*
 * Connects a Cordova web page to native Android services. execute maps each action string from
 * JavaScript onto a private method, and that method answers through the given CallbackContext. Web
 * requests to the Google Maps web services and the Uber API run on Cordova's thread pool and
 * return the raw response body. Each request first disconnects the previous connection of the same
 * action through a per-action field, and signed Google requests get their signature from
 * getSignedUrl. Two MapView instances are built once in initialize, shown and hidden by adding
 * them to and removing them from the web view's parent, and drawn on through directionMap on the
 * UI thread. Vehicle markers are tracked by id in two tables so that later updates can move,
 * create or remove them.
 */
package ly.goswift.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dratafen.free.R;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAPI extends CordovaPlugin {

	/**
	 * Starting camera target for both MapViews that createMapView builds, shown at zoom 15.
	 */
	private LatLng swiftlyOffices = new LatLng(37.77697183242846, -122.4369755746174);
	/**
	 * Milliseconds that showMap and showSelectLocationMap wait before adding a map view to the
	 * screen, after its margins and fade-in have been set.
	 */
	private int defaultMapRenderDelay = 200;
	/**
	 * Parent of the Cordova web view, taken in initialize; map views are added to it to show them
	 * and removed from it to hide them.
	 */
	private ViewGroup mapsViewGroup;
	/**
	 * Pixels per density-independent pixel, used to turn dp values into pixels; for example 50 dp
	 * at density 2.0 becomes 100 px.
	 */
	private float density;
	/**
	 * Trip and vehicle map; directionMap stays null until the asynchronous onMapReady callback set
	 * up in createDirectionMap has run.
	 */
	private MapView directionMapView;
	private GoogleMap directionMap;
	/**
	 * Last markers placed by addNearestStopsMarkers, read by setSelectedMarker to zoom to a stop
	 * and open its info window.
	 */
	private Marker inboundStopMarker;
	private Marker outboundStopMarker;
	/**
	 * Per vehicle id, the flat rotated outer marker that shows heading; vehicles holds the upright
	 * inner marker for the same id, and the two tables are filled with paired puts so they carry
	 * the same ids.
	 */
	private HashMap<String, Marker> vehicleHeadings = new HashMap<>();
	private HashMap<String, Marker> vehicles = new HashMap<>();

	/**
	 * Map for choosing a place by dragging the camera under a fixed pin image; every camera move
	 * is reported back to JavaScript.
	 */
	private MapView selectionMapView;
	private GoogleMap selectionMap;
	private ImageView selectionCenterPinImage;

	private Tracker googleAnalytics;
	private AppEventsLogger facebookAnalytics;

	/**
	 * Each field holds the latest connection opened by one web action, so the next call of that
	 * action can disconnect it through resetConnection before it starts a new request. The fields
	 * are written on thread-pool threads and read on the thread that calls execute.
	 */
	private HttpsURLConnection getGooglePlacesAutocompletePredictionsConnection;
	private HttpsURLConnection getGooglePlacesInfoByIdConnection;
	private HttpsURLConnection getGoogleReverseGeocodeConnection;
	private HttpsURLConnection getGooglePublicTransitDirectionsConnection;
	private HttpsURLConnection fetchGoogleBikingDirectionsConnection;
	private HttpsURLConnection getGoogleWalkingDirectionsConnection;

	private HttpsURLConnection getUberProductTypesConnection;
	private HttpsURLConnection getUberTimeEstimatesConnection;
	private HttpsURLConnection getUberPriceEstimatesConnection;


	/* Basic Methods */

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Cordova calls this once for the plugin instance; everything the action methods share is
		// created here.
		super.initialize(cordova, webView);

		// Initialize Crashlytics
		Fabric.with(cordova.getActivity(), new Crashlytics());

		// Intitalize Google Analytics
		Context context = cordova.getActivity().getApplicationContext();
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		// Queued analytics hits are dispatched every 30 seconds.
		ga.setLocalDispatchPeriod(30);
		googleAnalytics = ga.newTracker("UA-00000000-0");

		// Intitalize Facebook Analytics
		FacebookSdk.setIsDebugEnabled(true);
		// The SDK is initialized before newLogger so the logger is created against an initialized
		// SDK.
		FacebookSdk.sdkInitialize(context);
		facebookAnalytics = AppEventsLogger.newLogger(context);

		// Get screen density
		density = cordova.getActivity().getResources().getDisplayMetrics().density;

		// Density is already set at this point, and the margin setup in both map builders depends
		// on it; with density still 0, every margin would round to 0 px.
		createDirectionMap();
		createSelectionMap();

		// The map views go into the web view's own parent. A child added later is drawn above
		// earlier ones, so a shown map covers the web view except for its top and bottom margins.
		mapsViewGroup = (ViewGroup) webView.getView().getParent();
	}


	/* Execute Action Based on Input From JS Side */

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// Actions down to hideKeyboard return true inside their branch; the map actions from
		// showSelectLocationMap onward fall through to the final return true. Several map actions
		// report success here, before their UI-thread work has run.
		if (action.equals("openUrl")) {
			// args.getString throws JSONException when an index is missing, and execute passes
			// that exception on to Cordova.
			String url = args.getString(0);
			openUrl(url, callbackContext);
			return true;

		} else if (action.equals("isAppInstalled")) {
			String uri = args.getString(0);
			isAppInstalled(uri, callbackContext);
			return true;

		} else if (action.equals("getGooglePlacesAutocompletePredictions")) {
			String serverKey = args.getString(0);
			String query = args.getString(1);
			String currentLat = args.getString(2);
			String currentLon = args.getString(3);
			getGooglePlacesAutocompletePredictions(serverKey, query, currentLat, currentLon, callbackContext);
			return true;

		} else if (action.equals("getGooglePlacesInfoById")) {
			String serverKey = args.getString(0);
			String placeId = args.getString(1);
			getGooglePlacesInfoById(serverKey, placeId, callbackContext);
			return true;

		} else if (action.equals("getGoogleReverseGeocode")) {
			String cryptoKey = args.getString(0);
			String lat = args.getString(1);
			String lon = args.getString(2);
			getGoogleReverseGeocode(cryptoKey, lat, lon, callbackContext);
			return true;

		} else if (action.equals("getGooglePublicTransitDirections")) {
			String cryptoKey = args.getString(0);
			String originLat = args.getString(1);
			String originLon = args.getString(2);
			String destinationLat = args.getString(3);
			String destinationLon = args.getString(4);
			getGooglePublicTransitDirections(cryptoKey, originLat, originLon, destinationLat, destinationLon, callbackContext);
			return true;	

		} else if (action.equals("fetchGoogleBikingDirections")) {
			String cryptoKey = args.getString(0);
			String originLat = args.getString(1);
			String originLon = args.getString(2);
			String destinationLat = args.getString(3);
			String destinationLon = args.getString(4);
			fetchGoogleBikingDirections(cryptoKey, originLat, originLon, destinationLat, destinationLon, callbackContext);
			return true;

		} else if (action.equals("getGoogleWalkingDirections")) {
			String cryptoKey = args.getString(0);
			String originLat = args.getString(1);
			String originLon = args.getString(2);
			String destinationLat = args.getString(3);
			String destinationLon = args.getString(4);
			getGoogleWalkingDirections(cryptoKey, originLat, originLon, destinationLat, destinationLon, callbackContext);
			return true;

		} else if (action.equals("getUberProductTypes")) {
			String authorizationValue = args.getString(0);
			String lat = args.getString(1);
			String lon = args.getString(2);
			getUberProductTypes(authorizationValue, lat, lon, callbackContext);
			return true;

		} else if (action.equals("getUberTimeEstimates")) {
			String authorizationValue = args.getString(0);
			String lat = args.getString(1);
			String lon = args.getString(2);
			getUberTimeEstimates(authorizationValue, lat, lon, callbackContext);
			return true;

		} else if (action.equals("getUberPriceEstimates")) {
			String authorizationValue = args.getString(0);
			String startLat = args.getString(1);
			String startLon = args.getString(2);
			String endLat = args.getString(3);
			String endLon = args.getString(4);
			getUberPriceEstimates(authorizationValue, startLat, startLon, endLat, endLon, callbackContext);
			return true;

		} else if (action.equals("setGoogleAnalyticsScreenName")) {
			String name = args.getString(0);
			setGoogleAnalyticsScreenName(name, callbackContext);
			return true;

		} else if (action.equals("setGoogleAnalyticsEvent")) {
			String eventCategory = args.getString(0);
			String eventAction = args.getString(1);
			String label = args.getString(2);
			String value = args.getString(3);
			setGoogleAnalyticsEvent(eventCategory, eventAction, label, value, callbackContext);
			return true;

		} else if (action.equals("setFacebookAnalyticsEvent")) {
			String eventName = args.getString(0);
			String parameters = args.getString(1);
			setFacebookAnalyticsEvent(eventName, parameters, callbackContext);
			return true;

		} else if (action.equals("areLocationServicesEnabled")) {
			areLocationServicesEnabled(callbackContext);
			return true;

		} else if (action.equals("openLocationSettings")) {
			// startActivity returns at once, so success only means the settings screen was
			// requested, not that any setting changed.
			openLocationSettings();
			callbackContext.success();
			return true;

		} else if (action.equals("showKeyboard")) {
			showKeyboard(callbackContext);
			return true;

		} else if (action.equals("hideKeyboard")) {
			hideKeyboard(callbackContext);
			return true;

		} else if (action.equals("showSelectLocationMap")) {
			// The view is added after defaultMapRenderDelay, so success reaches JavaScript before
			// the map is on screen.
			showSelectLocationMap();
			callbackContext.success();

		} else if (action.equals("hideSelectLocationMap")) {
			hideSelectLocationMap();
			callbackContext.success();

		} else if (action.equals("clearMap")) {
			clearMap();
			callbackContext.success();

		} else if (action.equals("showMap")) {
			// Top and bottom margins arrive in dp; setMapViewMargins converts them to pixels.
			showMap(args.getInt(0), args.getInt(1));
			callbackContext.success();

		} else if (action.equals("resizeMap")) {
			resizeMap(args.getInt(0), args.getInt(1));
			callbackContext.success();

		} else if (action.equals("hideMap")) {
			hideMap();
			callbackContext.success();

		} else if (action.equals("drawTripMarkers")) {
			// These map actions report through callbackContext from inside their UI-thread
			// runnables, so the callback arrives after execute has returned.
			drawTripMarkers(args, callbackContext);

		} else if (action.equals("setMapBoundsToPolyline")) {
			String encodedPolyline = args.getString(0);
			setMapBoundsToPolyline(encodedPolyline, callbackContext);

		} else if (action.equals("drawTripLines")) {
			drawTripLines(args, callbackContext);

		} else if (action.equals("addRoutePaths")) {
			addRoutePaths(args, callbackContext);

		} else if (action.equals("addNearestStopsMarkers")) {
			addNearestStopsMarkers(args, callbackContext);

		} else if (action.equals("addInboundStops")) {
			addInboundStops(args, callbackContext);

		} else if (action.equals("addOutboundStops")) {
			addOutboundStops(args, callbackContext);
			
		} else if (action.equals("addVehicleLocations")) {
			addVehicleLocations(args, callbackContext);

		} else if (action.equals("updateVehicleLocations")) {
			updateVehicleLocations(args, callbackContext);

		} else if (action.equals("showStopMarker")) {
			showStopMarker(args, callbackContext);

		} else if (action.equals("setSelectedMarker")) {
			setSelectedMarker(args, callbackContext);

		} else if (action.equals("firebaseGetInstanceId")) {
			firebaseGetInstanceId(callbackContext);

		} else {

			// Returning false tells Cordova that the action is not handled, and the warning logs
			// the unknown name.
			Log.w("NativeAPI", "TODO: Add action -> " + action);
			return false;
		}

		return true;
	}

	private void firebaseGetInstanceId(CallbackContext callbackContext) {

		// Any exception from the instance-id lookup is reported with its own message; otherwise
		// whatever getToken returns is sent as success.
		try {
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();

			callbackContext.success(refreshedToken);

		} catch (Exception e) {

			callbackContext.error(e.getMessage());
		}

	}

	private void openUrl(final String url, final CallbackContext callbackContext) {

		// Only a null or empty URL gives an error; every other URL reaches the success call at the
		// end, whether or not an activity was started.
		if (url == null || url.length() == 0) {
			callbackContext.error("Expected one URL.");
			return;
		}

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Context context = cordova.getActivity().getApplicationContext();
				PackageManager packageManager = context.getPackageManager();

				// This one scheme is launched by package name. getLaunchIntentForPackage returns
				// null when the package is missing, and nothing is started in that case.
				if (url.equals("scoot://")) {
					// If scooter Android app isn't downloaded, we'll do nothing.
					Intent scootIntent = packageManager.getLaunchIntentForPackage("com.scootnetworks.scoot.scootandroidapp");

					if (scootIntent != null) {
						cordova.getActivity().startActivity(scootIntent);	
					}

				} else {
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Starting an ACTION_VIEW intent that no activity can handle throws
					// ActivityNotFoundException, so the package manager is asked first. The intent
					// is started only when at least one activity matches; otherwise the URL is
					// dropped without an error.
					List<ResolveInfo> list = packageManager.queryIntentActivities(urlIntent, PackageManager.MATCH_DEFAULT_ONLY);
					boolean isIntentSafe = list.size() > 0;

					if (isIntentSafe) {
						cordova.getActivity().startActivity(urlIntent);
					}
				}

				callbackContext.success();
			}
		});
	}

	/**
	 * Answers with the strings "true" or "false", not booleans. Only five URI schemes, compared
	 * case-insensitively, map to a package name; any other URI, and a null or empty one, answers
	 * "false".
	 */
	private void isAppInstalled(String uri, CallbackContext callbackContext) {

		if (uri == null || uri.isEmpty()) {
			callbackContext.success("false");

		} else {
			String packageName = "";

			if (uri.equalsIgnoreCase("uber://")) {
				packageName = "com.ubercab";

			} else if (uri.equalsIgnoreCase("scoot://")) {
				packageName = "com.scootnetworks.scoot.scootandroidapp";

			} else if (uri.equalsIgnoreCase("twitter://")) {
				packageName = "com.twitter.android";

			} else if (uri.equalsIgnoreCase("fb://")) {
				packageName = "com.facebook.katana";

			} else if (uri.equalsIgnoreCase("instagram://")) {
				packageName = "com.instagram.android";
			}

			if (packageName.isEmpty()) {
				callbackContext.success("false");

			} else {
				String result = "false";

				try {
					Context context = cordova.getActivity().getApplicationContext();
					// getApplicationInfo throws NameNotFoundException when the package is not
					// installed, which leaves result at "false"; reaching the next line means the
					// package is present.
					context.getPackageManager().getApplicationInfo(packageName, 0);
					result = "true";

				} catch (PackageManager.NameNotFoundException e) {}

				if (result.isEmpty()) {
					callbackContext.success("false");

				} else {
					callbackContext.success(result);
				}
			}
		}
	}

	/**
	 * Every web action follows one pattern. It disconnects the previous connection of the same
	 * action, builds the URL, and then, on a thread-pool thread, opens a GET connection, reads the
	 * body with getWebResponse and sends it back as a string. Android forbids network access on
	 * the main thread, which is why the work leaves the calling thread. Any failure, including an
	 * HTTP error status, sends a fixed message naming the method.
	 */
	private void getGooglePlacesAutocompletePredictions(final String serverKey, final String query, final String currentLat, final String currentLon, final CallbackContext callbackContext) {
		resetConnection(getGooglePlacesAutocompletePredictionsConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// Only the query is percent-encoded, so "Main St" goes out as "Main%20St"; the
				// coordinates and key are inserted as given. The radius is in meters, which biases
				// results to 15 km around the current position.
				String urlString = String.format(
					Locale.ENGLISH,
					"https://maps.googleapis.com/maps/api/place/autocomplete/json?location=%s,%s&input=%s&key=%s&language=en&radius=15000",
					currentLat, currentLon, Uri.encode(query), serverKey
				);

				try {
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					// The connection is stored before connecting, so a following call of this
					// action can disconnect it while it is still reading.
					getGooglePlacesAutocompletePredictionsConnection = connection;
					connection.setRequestMethod("GET");
					// Every Google request in this class sends this fixed Referer header.
					connection.setRequestProperty("Referer", "https://www.transit-app.example");
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getGooglePlacesAutocompletePredictions");
				}
			}
		});
	}

	private void getGooglePlacesInfoById(final String serverKey, final String placeId, final CallbackContext callbackContext) {
		resetConnection(getGooglePlacesInfoByIdConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// The place id and key are inserted into the query without encoding.
				String urlString = String.format(
					Locale.ENGLISH,
					"https://maps.googleapis.com/maps/api/place/details/json?placeid=%s&key=%s",
					placeId, serverKey
				);

				try {
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getGooglePlacesInfoByIdConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Referer", "https://www.transit-app.example");
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getGooglePlacesInfoById");
				}
			}
		});
	}

	private void getGoogleReverseGeocode(final String cryptoKey, final String lat, final String lon, final CallbackContext callbackContext) {
		resetConnection(getGoogleReverseGeocodeConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// The signature covers only the path and query, so base and path are kept apart
				// until getSignedUrl joins them and appends the signature.
				String base = "https://maps.googleapis.com";
				String path = String.format(
					Locale.ENGLISH,
					"/maps/api/geocode/json?client=gme-CLIENT_ID&latlng=%s,%s",
					lat, lon
				);

				try {
					// getSignedUrl returns null if signing fails; building a URL from that null
					// throws, and the catch below reports the error.
					String urlString = getSignedUrl(cryptoKey, base, path);
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getGoogleReverseGeocodeConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Referer", "https://www.transit-app.example");
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getGoogleReverseGeocode");
				}
			}
		});
	}

	private void getGooglePublicTransitDirections(final String cryptoKey, final String originLat, final String originLon, final String destinationLat, final String destinationLon, final CallbackContext callbackContext) {
		resetConnection(getGooglePublicTransitDirectionsConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// The departure time is the current Unix time in seconds plus 30; at 1000 s it
				// sends departure_time=1030.
				long epochSeconds = (System.currentTimeMillis() / 1000L) + 30L;
				String base = "https://maps.googleapis.com";
				// mode=transit with alternatives=true asks for several route options in English.
				// This exact string is what gets signed, so it must not be altered after
				// getSignedUrl.
				String path = String.format(
					Locale.ENGLISH,
					"/maps/api/directions/json?client=gme-CLIENT_ID&mode=transit&language=en&alternatives=true&origin=%s,%s&destination=%s,%s&departure_time=%d",
					originLat, originLon, destinationLat, destinationLon, epochSeconds
				);

				try {
					String urlString = getSignedUrl(cryptoKey, base, path);
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getGooglePublicTransitDirectionsConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Referer", "https://www.transit-app.example");
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getGooglePublicTransitDirections");
				}
			}
		});
	}

	private void fetchGoogleBikingDirections(final String cryptoKey, final String originLat, final String originLon, final String destinationLat, final String destinationLon, final CallbackContext callbackContext) {
		resetConnection(fetchGoogleBikingDirectionsConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// Same request as the transit one except for mode=bicycling; the departure time is
				// computed the same way.
				long epochSeconds = (System.currentTimeMillis() / 1000L) + 30L;
				String base = "https://maps.googleapis.com";
				String path = String.format(
					Locale.ENGLISH,
					"/maps/api/directions/json?client=gme-CLIENT_ID&mode=bicycling&language=en&alternatives=true&origin=%s,%s&destination=%s,%s&departure_time=%d",
					originLat, originLon, destinationLat, destinationLon, epochSeconds
				);

				try {
					String urlString = getSignedUrl(cryptoKey, base, path);
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					fetchGoogleBikingDirectionsConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Referer", "https://www.transit-app.example");
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in fetchGoogleBikingDirections");
				}
			}
		});
	}


	private void getGoogleWalkingDirections(final String cryptoKey, final String originLat, final String originLon, final String destinationLat, final String destinationLon, final CallbackContext callbackContext) {
		resetConnection(getGoogleWalkingDirectionsConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// Same as the other direction requests, with mode=walking.
				long epochSeconds = (System.currentTimeMillis() / 1000L) + 30L;
				String base = "https://maps.googleapis.com";
				String path = String.format(
					Locale.ENGLISH,
					"/maps/api/directions/json?client=gme-CLIENT_ID&mode=walking&language=en&alternatives=true&origin=%s,%s&destination=%s,%s&departure_time=%d",
					originLat, originLon, destinationLat, destinationLon, epochSeconds
				);

				try {
					String urlString = getSignedUrl(cryptoKey, base, path);

					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getGoogleWalkingDirectionsConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Referer", "https://www.transit-app.example");
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getGoogleWalkingDirections");
				}
			}
		});
	}

	private void getUberProductTypes(final String authorizationValue, final String lat, final String lon, final CallbackContext callbackContext) {
		resetConnection(getUberProductTypesConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// Coordinates go into the query unchanged, and authorization is sent as a header
				// rather than in the URL.
				String urlString = String.format(
					Locale.ENGLISH,
					"https://api.uber.com/v1/products?latitude=%s&longitude=%s",
					lat, lon
				);
		
				try {
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getUberProductTypesConnection = connection;
					connection.setRequestMethod("GET");
					// The Authorization value is passed through exactly as JavaScript supplied it,
					// including any scheme prefix.
					connection.setRequestProperty("Authorization", authorizationValue);
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getUberProductTypes");
				}
			}
		});
	}

	private void getUberTimeEstimates(final String authorizationValue, final String lat, final String lon, final CallbackContext callbackContext) {
		resetConnection(getUberTimeEstimatesConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// Time estimates need only a start position.
				String urlString = String.format(
					Locale.ENGLISH,
					"https://api.uber.com/v1/estimates/time?start_latitude=%s&start_longitude=%s",
					lat, lon
				);

				try {
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getUberTimeEstimatesConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Authorization", authorizationValue);
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);	

				} catch (Exception e) {

					callbackContext.error("Error in getUberTimeEstimates");
				}
			}
		});
	}

	private void getUberPriceEstimates(final String authorizationValue, final String startLat, final String startLon, final String endLat, final String endLon, final CallbackContext callbackContext) {
		resetConnection(getUberPriceEstimatesConnection);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				// Price estimates need both start and end coordinates.
				String urlString = String.format(
					Locale.ENGLISH,
					"https://api.uber.com/v1/estimates/price?start_latitude=%s&start_longitude=%s&end_latitude=%s&end_longitude=%s",
					startLat, startLon, endLat, endLon
				);

				try {
					URL url = new URL(urlString);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					getUberPriceEstimatesConnection = connection;
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Authorization", authorizationValue);
					connection.setUseCaches(false);
					connection.connect();

					String response = getWebResponse(connection);
					connection.disconnect();

					callbackContext.success(response);

				} catch (Exception e) {

					callbackContext.error("Error in getUberPriceEstimates");
				}
			}
		});
	}

	/**
	 * The tracker keeps the screen name, so it is attached to this screen-view hit and to later
	 * hits from the same tracker.
	 */
	private void setGoogleAnalyticsScreenName(String name, CallbackContext callbackContext) {
		googleAnalytics.setScreenName(name);
		googleAnalytics.send(new HitBuilders.ScreenViewBuilder().build());
		
		callbackContext.success();
	}

	private void setGoogleAnalyticsEvent(String eventCategory, String eventAction, String label, String value, CallbackContext callbackContext) {
		// JavaScript sends the event value as a string. "false" maps to 0 and "true" to 1;
		// anything else must parse as a long, so "3" gives 3, while "abc" throws
		// NumberFormatException before any hit is sent.
		long eventValue = 0;

		// The pattern holds no regex metacharacters, so matches acts as an exact whole-string
		// comparison here.
		if (value.matches("false")) {
			eventValue = 0;

		} else if (value.matches("true")) {
			eventValue = 1;

		} else {
			eventValue = Long.parseLong(value);
		}

		googleAnalytics.send(new HitBuilders.EventBuilder()
			.setCategory(eventCategory)
			.setAction(eventAction)
			.setLabel(label)
			.setValue(eventValue)
			.build());

		callbackContext.success();
	}

	private void setFacebookAnalyticsEvent(String eventName, String parameters, CallbackContext callbackContext) {

		// An empty parameter string logs the bare event. Otherwise the string must hold a JSON
		// object, and all of its values are sent as strings.
		if (parameters.isEmpty()) {
			facebookAnalytics.logEvent(eventName);

		} else {
			// jsonStringToBundle returns null for text that is not a JSON object, and that null is
			// then passed to logEvent as the parameters.
			Bundle jsonParameters = jsonStringToBundle(parameters);
			facebookAnalytics.logEvent(eventName, jsonParameters);
		}

		callbackContext.success();
	}

	/**
	 * Answers the int 1 if either the GPS or the network provider is enabled and 0 otherwise,
	 * rather than a boolean.
	 */
	private void areLocationServicesEnabled(final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				LocationManager lm = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
				boolean gps_enabled = false;
				boolean network_enabled = false;
				int response = 0;

				// Each provider check has its own try, so an exception from one leaves that flag
				// false without skipping the other check.
				try {
					gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

				} catch (Exception e) {}

				try {
					network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					
				} catch (Exception e) {}

				if (gps_enabled || network_enabled) {
				    response = 1;
				}

				callbackContext.success(response);
			}
		});
	}

	private void openLocationSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		cordova.getActivity().startActivity(intent);
	}

	private void showKeyboard(CallbackContext callbackContext) {
		// The soft keyboard is requested for the WebView that Cordova renders into, first with
		// SHOW_IMPLICIT and then with no flags.
		WebView nativeWebView = (WebView)this.webView.getEngine().getView();
		((InputMethodManager) cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(nativeWebView, InputMethodManager.SHOW_IMPLICIT);
		((InputMethodManager) cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(nativeWebView, 0);

		callbackContext.success();
	}

	private void hideKeyboard(CallbackContext callbackContext) {
		WebView nativeWebView = (WebView)this.webView.getEngine().getView();
		InputMethodManager mgr = (InputMethodManager) cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hiding needs a window token, taken from the same WebView; with flags 0 the keyboard is
		// hidden however it was shown.
		mgr.hideSoftInputFromWindow(nativeWebView.getWindowToken(), 0);

		callbackContext.success();
	}


	/* Helper Methods */

	private void resetConnection(HttpsURLConnection connection) {
		// A null field means the action has not run yet, so there is nothing to disconnect.
		// Disconnecting an older connection can make a read still under way on it fail, which
		// sends that earlier request to its error callback.
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Reads the whole body into one string. readLine strips line breaks, so lines are joined
	 * without newlines, which leaves JSON intact. Throws IOException if reading fails, including on
	 * HTTP error statuses where getInputStream throws.
	 */
	private String getWebResponse(HttpsURLConnection connection) throws IOException {
		String result = null;

		try {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			StringBuilder sb = new StringBuilder();
			// Character buffer size for the reader; it affects only how much is read per chunk,
			// not the result.
			final int readerBufferSize = 1000;
			// InputStreamReader without a charset decodes with the platform default.
			BufferedReader r = new BufferedReader(new InputStreamReader(in), readerBufferSize);
			String line = r.readLine();

			while (line != null) {
				sb.append(line);
				line = r.readLine();
			}

			in.close();
			result = sb.toString();

		} catch (Exception e) {
			// Every failure, runtime ones included, is rethrown as IOException, so callers handle
			// a single checked type.
			throw new IOException(e);
		}

		return result;
	}

	/**
	 * Signs in the URL-safe Base64 scheme. The key is turned into standard Base64 by mapping '-'
	 * to '+' and '_' to '/', then decoded and used as an HMAC-SHA1 key over the bytes of path. The
	 * Base64 digest is mapped back to the URL-safe alphabet and appended as the last query
	 * parameter. Any exception yields null.
	 */
	private String getSignedUrl(String cryptoKey, String base, String path) {
		String result = null;

		try {
			String keyString = cryptoKey.replace('-', '+');
			keyString = keyString.replace('_', '/');
			byte[] decodedKey = Base64.decode(keyString, Base64.DEFAULT);
			
			SecretKeySpec sha1Key = new SecretKeySpec(decodedKey, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(sha1Key);

			// NO_WRAP keeps the encoded signature on one line, since a line break inside it would
			// corrupt the URL. path.getBytes uses the platform default charset.
			String signatureString = Base64.encodeToString(mac.doFinal(path.getBytes()), Base64.NO_WRAP);
			signatureString = signatureString.replace('+', '-');
			signatureString = signatureString.replace('/', '_');

			// The signature goes last, after the exact path it was computed over.
			result = base + path + "&signature=" + signatureString;

		} catch (Exception e) {}

		return result;
	}

	/**
	 * Returns null when the string is not a JSON object, because the JSONException is swallowed
	 * here.
	 */
	private Bundle jsonStringToBundle(String parameters) {
		Bundle result = null;

		try {
			JSONObject jsonObject = toJsonObject(parameters);
			result = jsonToBundle(jsonObject);

		} catch (JSONException e) {}

		return result;
	}

	private JSONObject toJsonObject(String jsonString) throws JSONException {
		return new JSONObject(jsonString);
	}

	/**
	 * Every value is stored with getString, so numbers and booleans become their text: {"count":3}
	 * puts the string "3" under "count".
	 */
	private Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
		Bundle bundle = new Bundle();

		Iterator<String> iter = jsonObject.keys();

		while (iter.hasNext()) {
			String key = iter.next();
			String value = jsonObject.getString(key);

			bundle.putString(key, value);
		}

		return bundle;
	}


	/* Map Methods */

	private void createDirectionMap() {
		// The view is built on the calling thread with margins of 50 and 106 dp; the map object
		// itself arrives later in onMapReady.
		directionMapView = createMapView();
		setMapViewMargins(directionMapView, 50, 106);

		// getMapAsync is called on the main thread, and its callback runs there too. Until the
		// callback fires, directionMap is null, so map actions arriving earlier hit a
		// NullPointerException; the ones with a try block report it through their error callback.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				directionMapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						directionMap = googleMap;
						configureMap(googleMap);
					}
				});
			}
		});
	}

	private void createSelectionMap() {
		selectionMapView = createMapView();
		setMapViewMargins(selectionMapView, 50, 106);

		// The pin is a plain ImageView laid over the map, not a map marker, so it stays fixed on
		// screen while the camera moves beneath it.
		selectionCenterPinImage = new ImageView(cordova.getActivity());
		selectionCenterPinImage.setImageResource(R.drawable.stop_icon_pin);
		selectionCenterPinImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Shifts the pin up by 49 dp, for example 98 px at density 2.0.
		selectionCenterPinImage.setTranslationY(-Math.round( 49 * density ));

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				selectionMapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						selectionMap = googleMap;
						configureMap(selectionMap);

						// Every camera change, including the ones during a drag, sends the new
						// center to the page.
						googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							public void onCameraChange(CameraPosition position) {
								// Locale.ENGLISH keeps the decimal separator a period, so the call
								// stays valid JavaScript in any device locale; %f prints six
								// decimals, so 1.5 becomes 1.500000.
								String js = String.format(
									Locale.ENGLISH,
									"EVENT_HANDLERS.onDragToDestination(%f, %f);",
									position.target.latitude, position.target.longitude
								);
								((WebView)webView.getEngine().getView()).evaluateJavascript(js, null);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Both maps are built here with identical options: camera on swiftlyOffices at zoom 15.
	 */
	private MapView createMapView() {
		GoogleMapOptions options = new GoogleMapOptions();
		CameraPosition.Builder cameraPosition = CameraPosition.builder();
		cameraPosition.zoom(15.0f);
		cameraPosition.target(swiftlyOffices);
		options.camera(cameraPosition.build());

		// MapsInitializer prepares the maps classes before the first MapView is constructed.
		MapsInitializer.initialize(cordova.getActivity());

		MapView mapView = new MapView(cordova.getActivity(), options);
		// A MapView outside a fragment needs its lifecycle calls forwarded by hand. onCreate and
		// onResume are called at once, so the map is live as soon as it is attached.
		mapView.onCreate(null);
		mapView.onResume();

		return mapView;
	}

	/**
	 * Enabling the my-location layer requires the location permission to be granted. Without it,
	 * setMyLocationEnabled throws SecurityException, and the map goes without the layer.
	 */
	private void configureMap(GoogleMap googleMap) {
		// Tilt gestures and the indoor level picker are turned off; scroll, zoom and rotate
		// gestures, the compass and the my-location button are on.
		UiSettings mapUiSettings = googleMap.getUiSettings();
		mapUiSettings.setMyLocationButtonEnabled(true);
		mapUiSettings.setCompassEnabled(true);
		mapUiSettings.setIndoorLevelPickerEnabled(false);
		mapUiSettings.setRotateGesturesEnabled(true);
		mapUiSettings.setScrollGesturesEnabled(true);
		mapUiSettings.setTiltGesturesEnabled(false);
		mapUiSettings.setZoomGesturesEnabled(true);

		try {
			googleMap.setMyLocationEnabled(true);

		} catch (SecurityException e) {}
	}

	/**
	 * Margins are reset to the default 50 and 106 dp, and the fade-in restarts before the view is
	 * added.
	 */
	private void showSelectLocationMap() {
		setMapViewMargins(selectionMapView, 50, 106);

		// new Handler() binds to the looper of the calling thread; the inner runOnUiThread then
		// moves the addView onto the UI thread.
		Handler delayedHandler = new Handler();
		delayedHandler.postDelayed(new Runnable() {
			public void run() {

				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// addView throws IllegalStateException for a view that already has a
						// parent, so each show needs a hide in between. The map is added before
						// the pin, so the pin is drawn above it.
						mapsViewGroup.addView(selectionMapView);
						mapsViewGroup.addView(selectionCenterPinImage);
					}
				});
			}
		}, defaultMapRenderDelay);
	}

	private void hideSelectLocationMap() {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Removing a view that is not attached has no effect, so hiding twice in a row is
				// allowed.
				mapsViewGroup.removeView(selectionMapView);
				mapsViewGroup.removeView(selectionCenterPinImage);
			}
		});
	}

	private void clearMap() {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Removes every marker and polyline from the trip map while leaving the map on
				// screen.
				directionMap.clear();
			}
		});	
	}

	private void showMap(final int topMargin, final int bottomMargin) {
		setMapViewMargins(directionMapView, topMargin, bottomMargin);

		Handler delayedHandler = new Handler();
		delayedHandler.postDelayed(new Runnable() {
			public void run() {

				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The same precondition as for the selection map applies: the view must
						// not already be attached.
						mapsViewGroup.addView(directionMapView);
					}
				});
			}
		}, defaultMapRenderDelay);
	}

	private void resizeMap(final int topMargin, final int bottomMargin) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Both maps get the new margins and restart their fade-in, even the one that is
				// not on screen.
				setMapViewMargins(directionMapView, topMargin, bottomMargin);
				setMapViewMargins(selectionMapView, topMargin, bottomMargin);
			}
		});	
	}

	private void hideMap() {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mapsViewGroup.removeView(directionMapView);
				// Hiding also clears the trip map, so the next showMap starts with no drawings.
				directionMap.clear();
			}
		});	
	}

	/**
	 * Each element of args is one trip step object. Every step adds a marker at its start, and the
	 * step whose index equals lastIndex also adds a destination pin at its end. For steps with
	 * index 0, 1 and 2 and lastIndex 2, that makes four markers.
	 */
	private void drawTripMarkers(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					for (int i = 0; i < args.length(); ++i) {
						JSONObject step = args.getJSONObject(i);

						int index = step.getInt("index");
						int lastIndex = step.getInt("lastIndex");
						String type = step.getString("mode");
						double startLat = step.getDouble("startLat");
						double startLon = step.getDouble("startLon");
						double endLat = step.getDouble("endLat");
						double endLon = step.getDouble("endLon");
						String title = step.getString("title");
						String snippet = step.getString("snippet");

						MarkerOptions startOptions = new MarkerOptions();
						startOptions.title(title);
						startOptions.snippet(snippet);
						startOptions.position(new LatLng(startLat, startLon));

						// The first step gets the start pin at the default anchor. Later steps use
						// centered step icons, and a mode other than WALKING, BICYCLING or TRANSIT
						// keeps the default marker icon.
						if (index == 0) {
							startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_icon_pin));

						} else {
							startOptions.anchor(0.5f, 0.5f);

							if (type.equals("WALKING") || type.equals("BICYCLING")) {
								startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.walking_step_icon));

							} else if (type.equals("TRANSIT")) {
								startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.transit_step_icon));
							}
						}

						directionMap.addMarker(startOptions);

						if (index == lastIndex) {
							MarkerOptions endOptions = new MarkerOptions();
							endOptions.title("Arrive at Destination");
							endOptions.position(new LatLng(endLat, endLon));
							endOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_icon_pin));

							directionMap.addMarker(endOptions);
						}
					}

					// Success is sent only after every step has been drawn.
					callbackContext.success();

				} catch (Exception e) {
					// A failing step stops the loop, and markers already added for earlier steps
					// stay on the map.
					callbackContext.error("Error in drawTripMarkers()");

					Log.w("Map!", "Error in drawTripMarkers()");
					Log.w("Map!", e);
				}
			}
		});
	}

	/**
	 * Each step object carries an encoded polyline and a mode. Walking and bicycling steps share
	 * one color, and every other mode is drawn in dark gray.
	 */
	private void drawTripLines(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					for (int i = 0; i < args.length(); ++i) {
						JSONObject step = args.getJSONObject(i);
						List<LatLng> polylinePoints = getPointsFromEncodedPolyline(step.getString("polyline"));

						PolylineOptions lineOptions = new PolylineOptions();
						// The width is 5 dp converted to pixels, for example 15 px at density 3.0.
						lineOptions.width(5 * density);

						String type = step.getString("mode");

						if (type.equals("WALKING") || type.equals("BICYCLING")) {
							lineOptions.color(Color.rgb(26, 175, 134));

						} else {
							lineOptions.color(Color.rgb(51, 51, 51));
						}

						for (LatLng point : polylinePoints) {
							lineOptions.add(point);
						}

						directionMap.addPolyline(lineOptions);
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in drawTripLines()");

					Log.w("Map!", "Error in drawTripLines()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Unlike drawTripLines, args holds plain encoded polyline strings, drawn in black at 2 dp.
	 */
	private void addRoutePaths(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					for (int i = 0; i < args.length(); ++i) {
						List<LatLng> polylinePoints = getPointsFromEncodedPolyline(args.getString(i));

						PolylineOptions lineOptions = new PolylineOptions();
						lineOptions.color(Color.BLACK);
						lineOptions.width(2 * density);

						for (LatLng point : polylinePoints) {
							lineOptions.add(point);
						}

						directionMap.addPolyline(lineOptions);
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in addRoutePaths()");

					Log.w("Map!", "Error in addRoutePaths()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Takes eight string arguments: inbound latitude, longitude, title and snippet, then the same
	 * four for outbound. A stop gets a marker only when both of its coordinates are non-empty;
	 * otherwise the matching field keeps whatever marker it held before.
	 */
	private void addNearestStopsMarkers(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					// A missing argument, or a coordinate that does not parse as a double, sends
					// that exception's message to the error callback.
					if (!args.getString(0).isEmpty() && !args.getString(1).isEmpty()) {
						double inboundLat = Double.parseDouble(args.getString(0));
						double inboundLon = Double.parseDouble(args.getString(1));

						MarkerOptions inboundMarkerOptions = new MarkerOptions();
						inboundMarkerOptions.position(new LatLng(inboundLat, inboundLon));
						inboundMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_icon));
						// zIndex 10 keeps stop markers above the vehicle markers from
						// addVehicleLocations, which use 2 to 5.
						inboundMarkerOptions.zIndex(10.0f);

						// Optional arguments
						if (!args.getString(2).isEmpty() && !args.getString(3).isEmpty()) {
							// Title and snippet are set only when both are non-empty.
							inboundMarkerOptions.title(args.getString(2));
							inboundMarkerOptions.snippet(args.getString(3));
						}

						inboundStopMarker = directionMap.addMarker(inboundMarkerOptions);
					}


					if (!args.getString(4).isEmpty() && !args.getString(5).isEmpty()) {
						double outboundLat = Double.parseDouble(args.getString(4));
						double outboundLon = Double.parseDouble(args.getString(5));

						MarkerOptions outboundMarkerOptions = new MarkerOptions();
						outboundMarkerOptions.position(new LatLng(outboundLat, outboundLon));
						outboundMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_icon));
						outboundMarkerOptions.zIndex(10.0f);

						// Optional arguments
						if (!args.getString(6).isEmpty() && !args.getString(7).isEmpty()) {
							outboundMarkerOptions.title(args.getString(6));
							outboundMarkerOptions.snippet(args.getString(7));
						}

						outboundStopMarker = directionMap.addMarker(outboundMarkerOptions);
					}

					// Success comes only after both stops have been handled.
					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error(e.getMessage());

					Log.w("Map!", "Error in addNearestStopsMarkers()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Each element is an object with lat and lon, and the icon is centered on the stop. No field
	 * keeps these markers, so they go away only when the map is cleared.
	 */
	private void addInboundStops(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					for (int i = 0; i < args.length(); ++i) {
						JSONObject stop = args.getJSONObject(i);
						double lat = stop.getDouble("lat");
						double lon = stop.getDouble("lon");

						MarkerOptions options = new MarkerOptions();
						options.position(new LatLng(lat, lon));
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_stop_icon));
						options.anchor(0.5f, 0.5f);

						directionMap.addMarker(options);
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in addInboundStops()");

					Log.w("Map!", "Error in addInboundStops()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Same as addInboundStops, with the outbound icon.
	 */
	private void addOutboundStops(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					for (int i = 0; i < args.length(); ++i) {
						JSONObject stop = args.getJSONObject(i);
						double lat = stop.getDouble("lat");
						double lon = stop.getDouble("lon");

						MarkerOptions options = new MarkerOptions();
						options.position(new LatLng(lat, lon));
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_stop_icon));
						options.anchor(0.5f, 0.5f);

						directionMap.addMarker(options);
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in addOutboundStops()");

					Log.w("Map!", "Error in addOutboundStops()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Starts both id tables afresh, then adds two markers per vehicle: a flat outer marker rotated
	 * by heading and an upright inner marker at the same position. Inbound markers sit above
	 * outbound ones, and each inner marker above its outer one: z 5 over 4 for inbound, 3 over 2
	 * for outbound.
	 */
	private void addVehicleLocations(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {
					vehicles.clear();
					vehicleHeadings.clear();

					for (int i = 0; i < args.length(); ++i) {
						JSONObject vehicle = args.getJSONObject(i);
						String vehicleId = vehicle.getString("id");
						double lat = vehicle.getDouble("lat");
						double lon = vehicle.getDouble("lon");
						String direction = vehicle.getString("direction");
						double heading = 0;

						// A heading sent as "false" draws at 0 degrees; any other value must be a
						// number or a numeric string for getDouble.
						if (vehicle.getString("heading").equals("false")) {
							heading = 0;

						} else {
							heading = vehicle.getDouble("heading");
						}

						MarkerOptions headingOptions = new MarkerOptions();
						headingOptions.anchor(0.5f, 0.5f);
						// A flat marker lies on the map surface, so its rotation is measured
						// against the map's north rather than the screen.
						headingOptions.flat(true);
						headingOptions.position(new LatLng(lat, lon));
						headingOptions.rotation((float) heading);
						
						if (direction.equals("inbound")) {
							headingOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_map_vehicle_icon_outer));
							headingOptions.zIndex(4.0f);

						} else {
							headingOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_map_vehicle_icon_outer));
							headingOptions.zIndex(2.0f);
						}

						// A duplicate id replaces the table entry; the earlier pair stays drawn
						// but is no longer tracked.
						vehicleHeadings.put(vehicleId, directionMap.addMarker(headingOptions));

						MarkerOptions options = new MarkerOptions();
						options.anchor(0.5f, 0.5f);
						options.flat(false);
						options.position(new LatLng(lat, lon));
						
						if (direction.equals("inbound")) {
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_map_vehicle_icon_inner));
							options.zIndex(5.0f);

						} else {
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_map_vehicle_icon_inner));
							options.zIndex(3.0f);
						}

						vehicles.put(vehicleId, directionMap.addMarker(options));
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in addVehicleLocations()");

					Log.w("Map!", "Error in addVehicleLocations()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Moves the markers of known vehicles, creates markers for new ids and removes the vehicles
	 * missing from this batch. With tables holding A and B and a batch of B and C, B is moved, C
	 * gets new markers, and A's markers leave the map and both tables.
	 */
	private void updateVehicleLocations(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {
					ArrayList<String> receivedVehicleIds = new ArrayList<>();

					// 1. Loop through and add/update data
					for (int i = 0; i < args.length(); ++i) {
						JSONObject vehicle = args.getJSONObject(i);
						String vehicleId = vehicle.getString("id");
						double lat = vehicle.getDouble("lat");
						double lon = vehicle.getDouble("lon");
						String direction = vehicle.getString("direction");
						double heading = 0;

						if (vehicle.getString("heading").equals("false")) {
							heading = 0;

						} else {
							heading = vehicle.getDouble("heading");
						}

						receivedVehicleIds.add(vehicleId);

						// a. Heading marker
						Marker headingMarker = vehicleHeadings.get(vehicleId);
						
						if (headingMarker != null) {

							// Updating in place reuses the existing Marker objects, so markers do
							// not pile up from one update to the next.
							headingMarker.setPosition(new LatLng(lat, lon));
							headingMarker.setRotation((float) heading);

							// The icon is reset on each update, so a vehicle whose direction
							// changes switches icons.
							if (direction.equals("inbound")) {
								headingMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_map_vehicle_icon_outer));

							} else {
								headingMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_map_vehicle_icon_outer));
							}

						} else {
							MarkerOptions headingOptions = new MarkerOptions();
							headingOptions.anchor(0.5f, 0.5f);
							headingOptions.flat(true);
							headingOptions.position(new LatLng(lat, lon));
							headingOptions.rotation((float) heading);

							if (direction.equals("inbound")) {
								headingOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_map_vehicle_icon_outer));

							} else {
								headingOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_map_vehicle_icon_outer));
							}

							// A vehicle first seen in this batch gets a new heading marker built
							// the same way as in addVehicleLocations.
							vehicleHeadings.put(vehicleId, directionMap.addMarker(headingOptions));
						}

						// b. Marker
						Marker marker = vehicles.get(vehicleId);

						if (marker != null) {

							marker.setPosition(new LatLng(lat, lon));

							if (direction.equals("inbound")) {
								marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_map_vehicle_icon_inner));

							} else {
								marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_map_vehicle_icon_inner));
							}

						} else {
							MarkerOptions options = new MarkerOptions();
							options.anchor(0.5f, 0.5f);
							options.flat(false);
							options.position(new LatLng(lat, lon));

							if (direction.equals("inbound")) {
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.inbound_map_vehicle_icon_inner));

							} else {
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.outbound_map_vehicle_icon_inner));
							}

							vehicles.put(vehicleId, directionMap.addMarker(options));
						}
					}

					// 2. Remove any vehicles that haven't been updated
					ArrayList<String> keysToRemove = new ArrayList<>();

					// Stale ids are gathered first and removed afterwards, because removing from
					// vehicles while iterating its keySet would throw
					// ConcurrentModificationException. receivedVehicleIds is a list, so each
					// contains check is linear: 50 known vehicles against 50 received ids make up
					// to 2500 comparisons.
					for (String vehicleId : vehicles.keySet()) { 
						if (!receivedVehicleIds.contains(vehicleId)) {
							keysToRemove.add(vehicleId);
						}
					}

					for (String key : keysToRemove) {
						// Marker.remove takes the marker off the map, and the table entries are
						// dropped next. This relies on vehicleHeadings holding every id that
						// vehicles holds, which the paired puts maintain.
						vehicles.get(key).remove();
						vehicleHeadings.get(key).remove();
						vehicles.remove(key);
						vehicleHeadings.remove(key);
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in updateVehicleLocations()");

					Log.w("Map!", "Error in updateVehicleLocations()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Arguments are agency key, latitude, longitude, title and snippet. When both coordinate
	 * strings are non-empty, the camera pans to the stop at the current zoom, but a marker is
	 * added only for the two agency keys handled below. No field keeps that marker, so only
	 * clearing the map removes it.
	 */
	private void showStopMarker(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					if (!args.getString(1).isEmpty() && !args.getString(2).isEmpty()) {
						String agencyKey = args.getString(0);
						// getDouble also accepts a numeric string, so the coordinates may arrive
						// as text.
						double lat = args.getDouble(1);
						double lon = args.getDouble(2);
						String title = args.getString(3);
						String snippet = args.getString(4);

						CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
						directionMap.animateCamera(update);

						if (agencyKey.equals("bart")) {
							Marker stopMarker = directionMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat, lon))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bart_icon))
							);

							if (title.isEmpty() == false && snippet.isEmpty() == false) {
								stopMarker.setTitle(title);
								stopMarker.setSnippet(snippet);
							}

						} else if (agencyKey.equals("caltrain")) {
							Marker stopMarker = directionMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat, lon))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.caltrain_icon))
							);

							if (title.isEmpty() == false && snippet.isEmpty() == false) {
								stopMarker.setTitle(title);
								stopMarker.setSnippet(snippet);
							}
						}
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in showStopMarker()");

					Log.w("Map!", "Error in showStopMarker()");
					Log.w("Map!", e);
				}
			}
		});
	}

	/**
	 * "inbound" or "outbound" zooms to 14.5 on that stop marker and opens its info window, but
	 * only while the marker is visible; any other value, or an empty one, only reports success.
	 */
	private void setSelectedMarker(final JSONArray args, final CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {

					if (!args.getString(0).isEmpty()) {
						String marker = args.getString(0);

						if (marker.equals("inbound")) {
							
							// The marker is set by addNearestStopsMarkers. If it is null, the
							// exception goes to the error callback.
							if (inboundStopMarker.isVisible()) {
								CameraUpdate update = CameraUpdateFactory.newLatLngZoom(inboundStopMarker.getPosition(), 14.5f);
								directionMap.animateCamera(update);
								inboundStopMarker.showInfoWindow();
							}

						} else if (marker.equals("outbound")) {

							if (outboundStopMarker.isVisible()) {
								CameraUpdate update = CameraUpdateFactory.newLatLngZoom(outboundStopMarker.getPosition(), 14.5f);
								directionMap.animateCamera(update);
								outboundStopMarker.showInfoWindow();
							}
						}
					}

					callbackContext.success();

				} catch (Exception e) {
					callbackContext.error("Error in setSelectedMarker()");

					Log.w("Map!", "Error in setSelectedMarker()");
					Log.w("Map!", e);
				}
			}
		});	
	}

	/**
	 * Bounds are built on the calling thread from the decoded points, and the camera move runs on
	 * the UI thread. A non-empty string decodes to at least one point or throws, so the builder
	 * has a point to bound. This decode sits outside any try, so a malformed string throws out of
	 * execute.
	 */
	private void setMapBoundsToPolyline(String encodedPolyline, CallbackContext callbackContext) {

		if (!encodedPolyline.isEmpty()) {
			List<LatLng> polylinePoints = getPointsFromEncodedPolyline(encodedPolyline);

			final LatLngBounds.Builder builder = new LatLngBounds.Builder();

			for (LatLng point : polylinePoints) {
				builder.include(point);
			}

			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					FrameLayout.LayoutParams mapParams = (FrameLayout.LayoutParams)directionMapView.getLayoutParams();
					Display currentDisplay = cordova.getActivity().getWindowManager().getDefaultDisplay();
					Point displaySize = new Point();
					currentDisplay.getSize(displaySize);

					int width = displaySize.x;
					// The bounds are fitted into the visible part of the map: full display width,
					// and display height minus the pixel margins. On a 1080 x 1920 display with
					// margins of 100 and 212 px, they fit into 1080 x 1608 with 50 px of padding.
					int height = displaySize.y - mapParams.topMargin - mapParams.bottomMargin;
					int padding = 50;

					CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
					directionMap.animateCamera(update);
				}
			});

			callbackContext.success();
		}
	}

	/**
	 * Converts the dp margins to pixels, sets them on the view and fades the view in from alpha 0
	 * over 250 ms. With density 2.0, margins of 50 and 106 dp become 100 and 212 px.
	 */
	private void setMapViewMargins(MapView mapView, int topMargin, int bottomMargin) {
		topMargin = Math.round(topMargin * density);
		bottomMargin = Math.round(bottomMargin * density);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mapView.getLayoutParams();

		// In case layoutParams are not set yet
		if (layoutParams == null) {
			// A view that has never been given layout params gets full-size ones here, so only the
			// margins limit its size.
			layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			);
		}

		layoutParams.topMargin = topMargin;
		layoutParams.bottomMargin = bottomMargin;

		// Alpha is set to 0 first, so the view stays invisible until the animation raises it.
		// applyTransformation receives the interpolated time from 0 to 1 and uses it directly as
		// alpha.
		mapView.setAlpha(0.0f);
		mapView.setLayoutParams(layoutParams);

		Animation fadeInAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				mapView.setAlpha(interpolatedTime);
			}
		};

		fadeInAnimation.setDuration(250);
		mapView.startAnimation(fadeInAnimation);
	}

	/**
	 * Decodes an encoded polyline. Each point is stored as a latitude delta and a longitude delta,
	 * each one a run of characters carrying 5 bits apiece, with the sign folded into the lowest
	 * bit. The deltas add up across points, and the totals are scaled by 1e-5 to degrees.
	 */
	private List<LatLng> getPointsFromEncodedPolyline(String encodedPolyline) {
		int len = encodedPolyline.length();
		List<LatLng> decodedPolyline = new ArrayList<>();
		int index = 0;
		int lat = 0;
		int lng = 0;

		while (index < len) {
			// Starting result at 1 and subtracting 64 from each character cancels out over a run,
			// leaving the 5-bit payloads shifted into place. A character continues the run while
			// its value minus 64 is at least 31, that is, while its 0x20 bit is set.
			int result = 1;
			int shift = 0;
			int b;

			while (true) {
				// charAt throws StringIndexOutOfBoundsException when the string ends mid-value,
				// for example after a latitude with no longitude.
				b = encodedPolyline.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;

				if (b < 31) {
					break;
				}
			}

			// The lowest bit carries the sign: odd values are complemented after the shift. "A"
			// gives result 2, so lat grows by 1, while "@" gives result 1, so lat gets ~0 = -1.
			// "A?" decodes to the single point (0.00001, 0).
			lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			result = 1;
			shift = 0;

			while (true) {
				b = encodedPolyline.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;

				if (b < 31) {
					break;
				}
			}

			lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			// lat and lng are running totals in units of 1e-5 degrees, so each point is absolute
			// even though the string stores offsets.
			decodedPolyline.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}

		return decodedPolyline;
	}

}
