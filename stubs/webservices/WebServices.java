/*
 * Stand-in for the Google Maps web services (maps.googleapis.com: Places, Geocoding, Directions)
 * and the Uber API (api.uber.com), which can't be reached from here. One HTTPS server on this
 * machine's port 443 serves the paths that NativeAPI asks for, and no others. It checks what each
 * request carries, as those services do: the server key of Places requests, the HMAC-SHA1
 * signature of Geocoding and Directions URLs, the Authorization header of Uber requests. It
 * answers with JSON built from the request's own values.
 *
 * stubs/hosts points both names at this machine, and the trust store that the build makes
 * (target/standin-trust.p12) trusts the server's certificate (target/standin.p12).
 *
 * Settings, as system properties: webservices.serverKey, the Places server key;
 * webservices.cryptoKey, the URL-safe Base64 key that signs URLs; webservices.keystore, the
 * server's key store, by default target/standin.p12.
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServices {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String MAPS = "maps.googleapis.com";
    private static final String UBER = "api.uber.com";

    private final String serverKey;
    private final byte[] cryptoKey;

    private WebServices(String serverKey, String cryptoKey) {
        this.serverKey = serverKey;
        this.cryptoKey = Base64.getUrlDecoder().decode(cryptoKey);
    }

    public static void main(String[] args) throws Exception {
        start(System.getProperty("webservices.serverKey"), System.getProperty("webservices.cryptoKey"));
        System.out.println("Serving " + MAPS + " and " + UBER + " on port 443");
    }

    public static HttpsServer start(String serverKey, String cryptoKey) throws Exception {
        if (serverKey == null || cryptoKey == null) {
            throw new IllegalArgumentException("Set webservices.serverKey and webservices.cryptoKey");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("webservices.keystore", "target/standin.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        WebServices services = new WebServices(serverKey, cryptoKey);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", services::serve);
        server.start();
        return server;
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getRawPath();
        String target = path + "?" + exchange.getRequestURI().getRawQuery();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String body;

        switch (host + path) {
            case MAPS + "/maps/api/place/autocomplete/json":
                body = places(query, "predictions");
                break;
            case MAPS + "/maps/api/place/details/json":
                body = places(query, "result");
                break;
            case MAPS + "/maps/api/geocode/json":
            case MAPS + "/maps/api/directions/json":
                if (!isSigned(target)) {
                    status = 403;
                    body = "{\"error_message\":\"Unable to authenticate the request.\"}";
                } else {
                    // Any signed query is answered OK; real Geocoding and Directions answer
                    // INVALID_REQUEST without an address or latlng, or without an origin and
                    // destination.
                    query.remove("signature");
                    body = ok(path.contains("geocode") ? "results" : "routes", query);
                }
                break;
            case UBER + "/v1/products":
            case UBER + "/v1/estimates/time":
            case UBER + "/v1/estimates/price":
                // Any non-empty header passes; the real Uber API also rejects unknown or expired
                // tokens.
                if (authorization == null || authorization.isEmpty()) {
                    status = 401;
                    body = "{\"message\":\"No authentication provided.\",\"code\":\"unauthorized\"}";
                } else {
                    body = "{\"" + path.substring(path.lastIndexOf('/') + 1) + "\":[" + json(query) + "]}";
                }
                break;
            default:
                status = 404;
                body = "{\"message\":\"Not found\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Places answers REQUEST_DENIED without the server key. */
    private String places(Map<String, String> query, String results) {
        // Checks only the key; the real Places service also answers INVALID_REQUEST when
        // autocomplete lacks input or details lacks the place id.
        if (!serverKey.equals(query.remove("key"))) {
            return "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"The provided API key is invalid.\"}";
        }
        return ok(results, query);
    }

    private static String ok(String results, Map<String, String> query) {
        return "{\"status\":\"OK\",\"" + results + "\":[" + json(query) + "]}";
    }

    /** The signature is that of the path and query before it, with the crypto key. */
    private boolean isSigned(String target) {
        int at = target.lastIndexOf("&signature=");
        if (at < 0) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(cryptoKey, "HmacSHA1"));
            byte[] signature = mac.doFinal(target.substring(0, at).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(signature).equals(target.substring(at + "&signature=".length()));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String json(Map<String, String> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> value : values.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(value.getKey())).append(':').append(quote(value.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
