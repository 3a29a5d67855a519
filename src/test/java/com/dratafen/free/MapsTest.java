/*
 * Drives NativeAPI's selection map and direction map through Phone's bridge calls and checks the
 * results by reading private fields with reflection: the plugin's map fields, the markers,
 * polylines and camera each map holds, and the options behind each marker. The activity runs at
 * xhdpi, so dp values from the page become twice as many pixels, which the margin checks rely on.
 * Map views are attached over the WebView only once the main looper runs, hence waitForRender
 * before child views are inspected. Every check depends on these private field names; renaming one
 * makes the reflection throw NoSuchFieldException.
 */
package com.dratafen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** NativeAPI's two maps, driven as the page drives them; the maps' state is read as they hold it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MapsTest {

    /** Google's example: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453). */
    private static final String POLYLINE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    private Phone phone;
    /**
     * The WebView's parent, which the map views are added to. At rest the WebView is its only
     * child.
     */
    private ViewGroup overWebView;
    /**
     * The direction map, fetched once from the plugin after loading. All marker, line and camera
     * checks read this map; the selection map is read separately.
     */
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.finishLoading();
        overWebView = (ViewGroup) phone.webView.getParent();
        map = read(plugin(), "directionMap");
    }

    /**
     * NativeAPI as Cordova's plugin manager holds it, looked up by its service name.
     */
    private Object plugin() {
        return phone.webView.getCordovaWebView().getPluginManager().getPlugin("NativeAPI");
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so an inherited field is not
        // found. setAccessible lets private fields be read.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Returns the map's own list object rather than a copy, so a later read reflects markers added
     * or removed since.
     */
    private List<Marker> markers() throws Exception {
        return read(map, "markers");
    }

    private List<Object> polylines() throws Exception {
        return read(map, "polylines");
    }

    /**
     * Reads one field of the options object stored on a marker, such as its icon, title, snippet,
     * rotation or flat setting.
     */
    private static <T> T option(Marker marker, String name) throws Exception {
        return read(read(marker, "options"), name);
    }

    /**
     * The icon is a descriptor holding the drawable's resource id, which the tests compare with
     * R.drawable ids.
     */
    private static int icon(Marker marker) throws Exception {
        return read(option(marker, "icon"), "resourceId");
    }

    private CameraPosition camera() throws Exception {
        return read(map, "camera");
    }

    /**
     * Compares coordinates within 1e-9 degrees, close enough to catch a wrong point without
     * needing exact double equality.
     */
    private static void assertAt(double latitude, double longitude, LatLng point) {
        assertEquals(latitude, point.latitude, 1e-9);
        assertEquals(longitude, point.longitude, 1e-9);
    }

    /**
     * Builds a JSON object from alternating names and values. An odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private static JSONObject json(Object... namesAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    /**
     * Runs the main-looper tasks that fall due within the next 200 ms of simulated time, which is
     * when the map views get attached.
     */
    private static void waitForRender() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void selectLocationMapReportsWhereItsCameraMoves() throws Exception {
        assertEquals("S01 sOK", phone.call("showSelectLocationMap"));
        // The action answers before anything is attached, so the WebView is still the only child.
        assertEquals(1, overWebView.getChildCount());
        waitForRender();
        // After rendering, the map view follows the WebView, and an ImageView follows the map
        // view.
        assertTrue(overWebView.getChildAt(1) instanceof MapView);
        assertTrue(overWebView.getChildAt(2) instanceof ImageView);

        GoogleMap selectionMap = read(plugin(), "selectionMap");
        // Moving the selection map's camera makes NativeAPI tell the page the new centre,
        // formatted with six decimals.
        selectionMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(37.8, -122.27)));
        assertEquals("EVENT_HANDLERS.onDragToDestination(37.800000, -122.270000);", phone.lastJavascript());

        assertEquals("S01 sOK", phone.call("hideSelectLocationMap"));
        // Hiding removes both added views again.
        assertEquals(1, overWebView.getChildCount());
    }

    @Test
    public void directionMapShowsWithMarginsInPixelsResizesClearsAndHides() throws Exception {
        // Margins are given in dp, so at xhdpi 60 and 100 become 120 and 200 pixels.
        assertEquals("S01 sOK", phone.call("showMap", 60, 100));
        waitForRender();
        MapView directionMapView = (MapView) overWebView.getChildAt(1);
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) directionMapView.getLayoutParams();
        assertEquals(120, margins.topMargin);
        assertEquals(200, margins.bottomMargin);

        // The same layout params object is updated in place, so the held reference shows 20 and
        // 50. The bottom margin is also applied to the selection map view.
        assertEquals("S01 sOK", phone.call("resizeMap", 10, 25));
        assertEquals(20, margins.topMargin);
        assertEquals(50, margins.bottomMargin);
        MapView selectionMapView = read(plugin(), "selectionMapView");
        assertEquals(50, ((FrameLayout.LayoutParams) selectionMapView.getLayoutParams()).bottomMargin);

        // A marker is added first so that clearMap has something to remove.
        phone.call("addInboundStops", json("lat", 37.1, "lon", -122.1));
        assertEquals("S01 sOK", phone.call("clearMap"));
        assertTrue(markers().isEmpty());

        // A polyline is added so that hideMap can be seen clearing lines as well as removing the
        // view.
        phone.call("addRoutePaths", POLYLINE);
        assertEquals("S01 sOK", phone.call("hideMap"));
        assertEquals(1, overWebView.getChildCount());
        assertTrue(polylines().isEmpty());
    }

    @Test
    public void tripMarkersLinesAndBounds() throws Exception {
        // Three legs yield four markers: a start pin for the first leg, a step icon chosen by mode
        // for each later leg, and a stop pin at the end of the last leg.
        assertEquals("S01 sOK", phone.call("drawTripMarkers",
                json("index", 0, "lastIndex", 2, "mode", "WALKING", "startLat", 37.1, "startLon", -122.1, "endLat", 37.2, "endLon", -122.2, "title", "Walk", "snippet", "5 min"),
                json("index", 1, "lastIndex", 2, "mode", "TRANSIT", "startLat", 37.2, "startLon", -122.2, "endLat", 37.3, "endLon", -122.3, "title", "Ride", "snippet", "N Judah"),
                json("index", 2, "lastIndex", 2, "mode", "WALKING", "startLat", 37.3, "startLon", -122.3, "endLat", 37.4, "endLon", -122.4, "title", "Walk", "snippet", "2 min")));
        List<Marker> markers = markers();
        assertEquals(4, markers.size());
        assertEquals(R.drawable.start_icon_pin, icon(markers.get(0)));
        assertEquals("N Judah", option(markers.get(1), "snippet"));
        assertEquals(R.drawable.transit_step_icon, icon(markers.get(1)));
        assertEquals(R.drawable.walking_step_icon, icon(markers.get(2)));
        assertEquals(R.drawable.stop_icon_pin, icon(markers.get(3)));
        // The stop pin sits at the end coordinates of the leg whose index equals lastIndex.
        assertAt(37.4, -122.4, markers.get(3).getPosition());

        // Line colour follows the mode: bicycling gets rgb(26,175,134), and transit gets
        // rgb(51,51,51) at width 10. Each line decodes to the three points of POLYLINE.
        assertEquals("S01 sOK", phone.call("drawTripLines", json("polyline", POLYLINE, "mode", "BICYCLING"), json("polyline", POLYLINE, "mode", "TRANSIT")));
        List<Object> lines = polylines();
        assertEquals(Color.rgb(26, 175, 134), (int) read(lines.get(0), "color"));
        assertEquals(Color.rgb(51, 51, 51), (int) read(lines.get(1), "color"));
        assertEquals(10.0f, read(lines.get(1), "width"), 0.0f);
        assertEquals(3, ((List<?>) read(lines.get(1), "points")).size());

        // The camera centres on the middle of the polyline's bounds: latitude (38.5 + 43.252) / 2
        // = 40.876 and longitude (-120.2 - 126.453) / 2 = -123.3265.
        assertEquals("S01 sOK", phone.call("setMapBoundsToPolyline", POLYLINE));
        assertAt((38.5 + 43.252) / 2, (-120.2 - 126.453) / 2, camera().target);
    }

    @Test
    public void polylinesDecodeToTheirPoints() throws Exception {
        // Only the decoded points are checked here, one by one.
        phone.call("addRoutePaths", POLYLINE);
        List<LatLng> points = read(polylines().get(0), "points");
        assertEquals(3, points.size());
        assertAt(38.5, -120.2, points.get(0));
        assertAt(40.7, -120.95, points.get(1));
        assertAt(43.252, -126.453, points.get(2));
    }

    @Test
    public void lineStopsAndTheSelectedStop() throws Exception {
        assertEquals("S01 sOK", phone.call("addRoutePaths", POLYLINE));
        // Route paths are drawn black and add no markers, so stop markers start at index 0.
        assertEquals(Color.BLACK, (int) read(polylines().get(0), "color"));
        assertEquals("S01 sOK", phone.call("addInboundStops", json("lat", 37.1, "lon", -122.1), json("lat", 37.2, "lon", -122.2)));
        assertEquals("S01 sOK", phone.call("addOutboundStops", json("lat", 37.3, "lon", -122.3)));
        // The two inbound stops take indexes 0 and 1 and the outbound stop takes index 2, each
        // with its direction's icon.
        assertEquals(R.drawable.inbound_stop_icon, icon(markers().get(1)));
        assertEquals(R.drawable.outbound_stop_icon, icon(markers().get(2)));

        // Empty outbound coordinates skip that marker.
        assertEquals("S01 sOK", phone.call("addNearestStopsMarkers", "37.15", "-122.15", "Church St", "Inbound", "", "", "", ""));
        // Only the inbound nearest stop was added, so the count goes from 3 to 4.
        assertEquals(4, markers().size());
        Marker nearest = markers().get(3);
        assertEquals(R.drawable.inbound_icon, icon(nearest));
        assertEquals("Church St", option(nearest, "title"));

        // send is enough because only camera and marker state are checked afterwards. Selecting
        // inbound centres the camera on the nearest inbound stop at zoom 14.5 and opens its info
        // window.
        phone.send("setSelectedMarker", "inbound");
        assertAt(37.15, -122.15, camera().target);
        assertEquals(14.5f, camera().zoom, 0.0f);
        assertTrue(read(nearest, "infoWindowShown"));
    }

    @Test
    public void stopMarkersForBartAndCaltrainAndTheCameraForAnyAgency() throws Exception {
        // The arguments are agency, then latitude and longitude as strings, then title and
        // snippet. bart and caltrain each add a marker with their own icon.
        assertEquals("S01 sOK", phone.call("showStopMarker", "bart", "37.79", "-122.39", "Embarcadero", "BART"));
        assertEquals(R.drawable.bart_icon, icon(markers().get(0)));
        assertEquals("Embarcadero", option(markers().get(0), "title"));
        // An empty title and snippet are still accepted.
        phone.call("showStopMarker", "caltrain", "37.77", "-122.39", "", "");
        assertEquals(R.drawable.caltrain_icon, icon(markers().get(1)));

        // Any other agency adds no marker, so the count stays at 2; the call only moves the camera
        // to the stop at zoom 15.
        assertEquals("S01 sOK", phone.call("showStopMarker", "muni", "37.76", "-122.42", "Church", "Muni"));
        assertEquals(2, markers().size());
        assertAt(37.76, -122.42, camera().target);
        assertEquals(15.0f, camera().zoom, 0.0f);
    }

    @Test
    public void vehiclesMoveAppearAndLeave() throws Exception {
        // Each vehicle gets two markers, an outer heading marker followed by an inner one, so two
        // vehicles make four, ordered by vehicle.
        assertEquals("S01 sOK", phone.call("addVehicleLocations",
                json("id", "1", "lat", 37.1, "lon", -122.1, "direction", "inbound", "heading", "90"),
                json("id", "2", "lat", 37.2, "lon", -122.2, "direction", "outbound", "heading", "false")));
        List<Marker> markers = markers();
        assertEquals(4, markers.size());
        Marker heading = markers.get(0);
        assertEquals(R.drawable.inbound_map_vehicle_icon_outer, icon(heading));
        // A numeric heading becomes the outer marker's rotation and the marker is drawn flat. The
        // heading text false gives rotation 0.
        assertEquals(90.0f, option(heading, "rotation"), 0.0f);
        assertTrue(option(heading, "flat"));
        assertEquals(0.0f, option(markers.get(2), "rotation"), 0.0f);
        // The inner marker's icon follows the direction, here outbound for vehicle 2.
        assertEquals(R.drawable.outbound_map_vehicle_icon_inner, icon(markers.get(3)));

        // Vehicle 1 moves and turns outbound, 3 appears, and 2, left out, goes with its heading marker.
        Marker inner = markers.get(1);
        // The update list is the full set: vehicles in it are moved or added, and those left out
        // are removed.
        assertEquals("S01 sOK", phone.call("updateVehicleLocations",
                json("id", "1", "lat", 37.5, "lon", -122.5, "direction", "outbound", "heading", "180"),
                json("id", "3", "lat", 37.3, "lon", -122.3, "direction", "inbound", "heading", "false")));
        assertEquals(4, markers().size());
        // Vehicle 1's markers are moved and given new icons in place rather than replaced, so the
        // same marker objects stay in the list.
        assertTrue(markers().contains(inner));
        assertAt(37.5, -122.5, inner.getPosition());
        assertEquals(R.drawable.outbound_map_vehicle_icon_inner, icon(inner));
        assertEquals(180.0f, option(heading, "rotation"), 0.0f);
        // No marker remains at vehicle 2's latitude, so both of its markers are gone.
        assertFalse(markers().stream().anyMatch(marker -> marker.getPosition().latitude == 37.2));
    }

    @Test
    public void anEntryMissingAFieldIsAnsweredWithTheActionsError() throws Exception {
        // An entry missing required fields fails the whole call with an error that names the
        // action followed by ().
        assertEquals("F09 sError in drawTripMarkers()", phone.call("drawTripMarkers", json("index", 0, "lastIndex", 0)));
        assertEquals("F09 sError in addVehicleLocations()", phone.call("addVehicleLocations", json("id", "1")));
    }
}
