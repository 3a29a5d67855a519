/*
 * Calls NativeAPI's network actions through Phone against a local HTTPS server from WebServices,
 * which is started with the same keys the tests pass in, and reads back the JSON body the page
 * receives as a string. The server echoes request parameters into its results, so the tests check
 * what NativeAPI sent: the search text and location, the coordinates, the travel mode and the
 * departure time. Failures are produced by stopping the server or passing wrong keys, and the
 * error answer must name the action.
 */
package com.dratafen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import webservices.WebServices;

/** NativeAPI's web requests, called as the page calls them, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest {

    /**
     * Key the server accepts for place requests; with any other key the server returns a denial
     * body.
     */
    private static final String SERVER_KEY = "places-server-key";
    /**
     * Key used to sign geocode and direction requests; a request signed with a different key
     * fails.
     */
    private static final String CRYPTO_KEY = "dGVzdCBzaWduaW5nIGtleSE_";
    /**
     * Shared by every test in the class. It is started lazily in start, restarted by the failure
     * test and stopped after the class.
     */
    private static HttpsServer services;
    private Phone phone;

    @AfterClass
    public static void stopServices() {
        services.stop(0);
    }

    @Before
    public void start() throws Exception {
        // Started once the phone's security providers are in place.
        if (services == null) {
            services = WebServices.start(SERVER_KEY, CRYPTO_KEY);
        }
        phone = new Phone();
        phone.finishLoading();
    }

    /** The first result of a response body that the page got as a string. */
    private static JSONObject first(String answer, String results) throws Exception {
        // Fails with the whole answer as the message unless it is a successful string answer. The
        // five characters "S01 s" are then dropped to leave the JSON body.
        assertTrue(answer, answer.startsWith("S01 s"));
        return new JSONObject(answer.substring(5)).getJSONArray(results).getJSONObject(0);
    }

    @Test
    public void placeSearchAndDetails() throws Exception {
        // The search text, ampersand included, must arrive intact, and the location is sent as
        // latitude,longitude.
        JSONObject prediction = first(phone.call("getGooglePlacesAutocompletePredictions", SERVER_KEY, "Ferry Building & Pier", "37.77", "-122.43"), "predictions");
        assertEquals("Ferry Building & Pier", prediction.getString("input"));
        assertEquals("37.77,-122.43", prediction.getString("location"));

        JSONObject place = first(phone.call("getGooglePlacesInfoById", SERVER_KEY, "ChIJ-ferry"), "result");
        assertEquals("ChIJ-ferry", place.getString("placeid"));
    }

    @Test
    public void aSearchStartedBeforeTheLastIsAnsweredAloneOrCancelled() throws Exception {
        // The first search is only sent, and its id is saved before the second call replaces
        // callId.
        phone.send("getGooglePlacesAutocompletePredictions", SERVER_KEY, "Ferry", "37.77", "-122.43");
        String ferry = phone.callId;
        assertEquals("Pier", first(phone.call("getGooglePlacesAutocompletePredictions", SERVER_KEY, "Pier", "37.77", "-122.43"), "predictions").getString("input"));
        // The earlier search may be answered with its own results or fail with the action's error,
        // as when it is cancelled; either answer is accepted.
        String answer = phone.await(ferry);
        assertTrue(answer, answer.equals("F09 sError in getGooglePlacesAutocompletePredictions")
                || first(answer, "predictions").getString("input").equals("Ferry"));
    }

    @Test
    public void reverseGeocodeIsSigned() throws Exception {
        JSONObject result = first(phone.call("getGoogleReverseGeocode", CRYPTO_KEY, "37.7955", "-122.3937"), "results");
        assertEquals("37.7955,-122.3937", result.getString("latlng"));
    }

    @Test
    public void directionsAreSignedForEachMode() throws Exception {
        String[][] actions = {{"getGooglePublicTransitDirections", "transit"}, {"fetchGoogleBikingDirections", "bicycling"}, {"getGoogleWalkingDirections", "walking"}};
        for (String[] action : actions) {
            // Taken just before each call; the route's departure_time must be 30 seconds later,
            // within one second.
            long now = System.currentTimeMillis() / 1000L;
            JSONObject route = first(phone.call(action[0], CRYPTO_KEY, "37.77", "-122.43", "37.80", "-122.27"), "routes");
            assertEquals(action[1], route.getString("mode"));
            assertEquals("37.77,-122.43", route.getString("origin"));
            assertEquals("37.80,-122.27", route.getString("destination"));
            assertEquals(now + 30, route.getLong("departure_time"), 1);
        }
    }

    @Test
    public void rideEstimates() throws Exception {
        String token = "Token uber-server-token";
        assertEquals("37.77", first(phone.call("getUberProductTypes", token, "37.77", "-122.43"), "products").getString("latitude"));
        assertEquals("-122.43", first(phone.call("getUberTimeEstimates", token, "37.77", "-122.43"), "time").getString("start_longitude"));
        JSONObject price = first(phone.call("getUberPriceEstimates", token, "37.77", "-122.43", "37.80", "-122.27"), "price");
        assertEquals("37.80", price.getString("end_latitude"));
        assertEquals("-122.27", price.getString("end_longitude"));
    }

    @Test
    public void failedRequestsReachThePageAsErrors() throws Exception {
        String[][] calls = {{"getGooglePlacesInfoById", SERVER_KEY, "ChIJ-ferry"}, {"getGoogleReverseGeocode", CRYPTO_KEY, "37.7955", "-122.3937"},
                {"getGooglePublicTransitDirections", CRYPTO_KEY, "37.77", "-122.43", "37.80", "-122.27"}, {"fetchGoogleBikingDirections", CRYPTO_KEY, "37.77", "-122.43", "37.80", "-122.27"},
                {"getGoogleWalkingDirections", CRYPTO_KEY, "37.77", "-122.43", "37.80", "-122.27"}, {"getUberProductTypes", "Token t", "37.77", "-122.43"},
                {"getUberTimeEstimates", "Token t", "37.77", "-122.43"}, {"getUberPriceEstimates", "Token t", "37.77", "-122.43", "37.80", "-122.27"}};
        // With the server stopped, each action must answer with an error naming it.
        services.stop(0);
        try {
            for (String[] call : calls) {
                // The call's arguments are the rest of the row after its action name.
                assertEquals("F09 sError in " + call[0], phone.call(call[0], (Object[]) Arrays.copyOfRange(call, 1, call.length)));
            }
        } finally {
            // Restarted even if an assertion fails, so later tests in the class still have a
            // server.
            services = WebServices.start(SERVER_KEY, CRYPTO_KEY);
        }
    }

    @Test
    public void refusedRequestsGiveThePageAnErrorOrTheDenial() throws Exception {
        // A different signing key and an empty token each end in an error answer.
        assertEquals("F09 sError in getGoogleReverseGeocode", phone.call("getGoogleReverseGeocode", "b3RoZXIga2V5", "37.7955", "-122.3937"));
        assertEquals("F09 sError in getUberProductTypes", phone.call("getUberProductTypes", "", "37.77", "-122.43"));
        // A wrong place key is answered as success: the server's denial body reaches the page with
        // status REQUEST_DENIED.
        String denied = phone.call("getGooglePlacesInfoById", "wrong-key", "ChIJ-ferry");
        assertEquals("REQUEST_DENIED", new JSONObject(denied.substring(5)).getString("status"));
    }
}
