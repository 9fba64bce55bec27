/*
 * Builds and fetches geocoding requests and reads their JSON replies. A caller passes its query to
 * buildUrl, fetches the text with download, checks the status with parseResults and then reads
 * each result through parseAddress. The base URL and key come from the default shared preferences.
 */
package geocoding;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Client for a reverse-geocoding web API shaped like the Google Geocoding API (JSON output). */
public class GeocodingApi {
    public static final String PREF_URL = "prefGeocodingUrl";
    public static final String PREF_KEY = "prefGeocodingKey";
    public static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    public static class GeocodedAddress {
        public String street = "";
        public String city = "";
    }

    /** Puts the base URL from the settings before the query and adds the API key when one is set. */
    public static StringBuilder buildUrl(Context context, StringBuilder query) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The query must hold only what follows the base URL, starting with its own "?" and
        // parameters, since the key is joined with "&".
        query.insert(0, prefs.getString(PREF_URL, DEFAULT_URL));
        String key = prefs.getString(PREF_KEY, "");
        // An empty stored key adds nothing, so requests then go out without a key.
        if (key.length() > 0) {
            query.append("&key=").append(key);
        }
        return query;
    }

    public static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // Connecting and reading each wait at most 15 seconds.
            connection.setReadTimeout(15000);
            // Any status other than 200 becomes an IOException naming the code and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the body in 8 KB chunks until read reports the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever the response headers say.
            return out.toString("UTF-8");
        } finally {
            // The connection is released on success and on any exception.
            connection.disconnect();
        }
    }

    /** The results array, or null when nothing was found; other statuses (denied, over limit) throw. */
    public static JSONArray parseResults(Context context, String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // optString gives "" when status is missing, which fails the OK check below and throws.
        String status = root.optString("status");
        if ("ZERO_RESULTS".equals(status)) {
            return null;
        }
        if (!"OK".equals(status)) {
            throw new JSONException(status + ": " + root.optString("error_message"));
        }
        JSONArray results = root.getJSONArray("results");
        // An OK reply with an empty array also returns null, so callers need to test only for
        // null.
        return results.length() == 0 ? null : results;
    }

    /** Street is the route followed by the house number; city is the locality. */
    public static GeocodedAddress parseAddress(JSONObject result) throws JSONException {
        GeocodedAddress address = new GeocodedAddress();
        String number = "";
        JSONArray components = result.getJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            // Only the first type of each component decides where its name goes.
            String type = component.getJSONArray("types").optString(0);
            if ("route".equals(type)) {
                address.street = component.optString("long_name");
            } else if ("street_number".equals(type)) {
                number = component.optString("long_name");
            } else if ("locality".equals(type)) {
                address.city = component.optString("long_name");
            }
        }
        if (number.length() > 0) {
            // Route "Main St" and number "12" give "Main St 12"; a number with no route gives just
            // "12" after trimming.
            address.street = (address.street + " " + number).trim();
        }
        return address;
    }
}
