/*
 * Runs a local HTTP server on a free port and answers reverse-geocoding queries with JSON for
 * whichever of five fixed places lies closest to the given latlng.
 */
package geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the Google Geocoding web API (reverse geocoding, JSON output) that GeocodingApi calls.
 * Answers GET /maps/api/geocode/json?latlng=LAT,LNG on 127.0.0.1 with the nearest place of a small list.
 */
public class GeocodingStubServer {
    public static final String PATH = "/maps/api/geocode/json";
    // latitude, longitude, route, street number, locality
    public static final String[][] PLACES = {
            {"38.7223", "-9.1393", "Avenida da Liberdade", "110", "Lisboa"},
            {"41.1496", "-8.6109", "Rua de Santa Catarina", "25", "Porto"},
            {"-23.5505", "-46.6333", "Rua Direita", "50", "São Paulo"},
            {"52.5200", "13.4050", "Unter den Linden", "7", "Berlin"},
            {"40.7128", "-74.0060", "Broadway", "250", "New York"},
    };

    private final HttpServer server;

    public GeocodingStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** The value for the setting GeocodingApi.PREF_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String json = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("latlng=")) {
                String[] latLng = URLDecoder.decode(param.substring(7), "UTF-8").split(",");
                json = nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            }
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String nearest(double lat, double lng) {
        String[] best = PLACES[0];
        for (String[] p : PLACES) {
            if (distance(p, lat, lng) < distance(best, lat, lng)) {
                best = p;
            }
        }
        // Unlike the Google service, which needs an API key and can return several results or
        // ZERO_RESULTS, this stub reads only latlng and always returns exactly one place, however
        // far away.
        return "{\"results\":[{\"address_components\":["
                + "{\"long_name\":\"" + best[3] + "\",\"short_name\":\"" + best[3] + "\",\"types\":[\"street_number\"]},"
                + "{\"long_name\":\"" + best[2] + "\",\"short_name\":\"" + best[2] + "\",\"types\":[\"route\"]},"
                + "{\"long_name\":\"" + best[4] + "\",\"short_name\":\"" + best[4] + "\",\"types\":[\"locality\",\"political\"]}],"
                + "\"formatted_address\":\"" + best[2] + " " + best[3] + ", " + best[4] + "\","
                + "\"geometry\":{\"location\":{\"lat\":" + best[0] + ",\"lng\":" + best[1] + "},\"location_type\":\"ROOFTOP\"},"
                + "\"types\":[\"street_address\"]}],\"status\":\"OK\"}";
    }

    private static double distance(String[] place, double lat, double lng) {
        double dLat = Double.parseDouble(place[0]) - lat;
        double dLng = (Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }
}
