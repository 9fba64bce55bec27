/*
 * A form widget for entering a street, a city and an optional map area held as a LatLngBounds. The
 * map button opens a fullscreen maps app to pick an area, and the result comes back through
 * onActivityResult. That method looks up the area's center with the platform Geocoder and, if that
 * finds nothing, with a web geocoding request on a background thread whose answer is posted back
 * to the main thread. Found addresses go through applyAddress, which either overwrites the fields
 * or lets the user choose between the old and new street. The area is kept in one field and
 * written to bundles and ContentValues under the dbl_SW_/dbl_NE_ keys that readPlaceBounds reads
 * back.
 */
package com.service.placepicker;

import app.resources.IdRes;
import app.resources.ActivityLayoutRes;
import app.resources.StringRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import geo.LatLng;
import geo.LatLngBounds;

import geocoding.GeocodingApi;

import com.service.common.AppHelper;

import util.ErrorReporter;
import util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class EditTextPlace extends RelativeLayout {
    private final Context context;

    /**
     * The picked area, or null when no location is set; setPlaceGPS keeps the map indicator's
     * visibility in step with it.
     */
    private LatLngBounds place = null;
    private EditText streetField;
    private EditText cityField;
    private ImageButton mapButton;
    private View mapIndicator;
    /**
     * Set only when canUseMaps passes, so it stays null whenever the map button is hidden.
     */
    private Activity activity;

    public EditTextPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();

        // The map button and its click handler are used only when the context is an Activity,
        // because the picker is started with startActivityForResult on that activity.
        if (canUseMaps()) {
            activity = (Activity) context;
            setupButtonClick();
        } else {
            mapButton.setVisibility(GONE);
        }
    }

    private void applyAddress(final String newStreetField, final String newCityField, final LatLngBounds newPlace) {
        // Lookups may finish after a background request, so nothing is written and no dialog is
        // shown once the activity is closing.
        if (AppHelper.isActivityClosing(context)) {
            return;
        }

        // No conflict to resolve: when the street is blank, or the new street equals the current
        // text, street, city and place are all replaced at once.
        if (StringUtils.isBlank(streetField) || StringUtils.isSame(newStreetField, streetField.getText().toString())) {

            streetField.setText(newStreetField);
            cityField.setText(newCityField);
            setPlaceGPS(newPlace);
            return;
        }

        // Index 0 is the current street and index 1 the looked-up one; index 1 is preselected, so
        // pressing OK without changing the choice takes the new address.
        CharSequence[] choiceItems = {streetField.getText().toString(), newStreetField};

        final EditTextPlace self = this;
        // Cancel leaves the fields and the stored place as they were; only OK stores the new
        // place, in onAddressChosen.
        new AlertDialog.Builder(context).setTitle(StringRes.address).setIcon(AppHelper.getAppIcon(context))
                .setSingleChoiceItems(choiceItems, 1, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> self.onAddressChosen(newPlace, newStreetField, newCityField, dialog, which))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void setupButtonClick() {
        EditTextPlace self = this;
        mapButton.setOnClickListener(view -> self.showPopupMenu(view));
    }

    public static LatLngBounds readPlaceBounds(Bundle bundle) {

        LatLngBounds wholeWorldBounds = null;
        boolean containsRegion = false;

        // Only dbl_NE_Latitude decides whether an area is present; the other three values are read
        // with getDouble, which yields 0.0 for a missing key.
        if (bundle.containsKey("dbl_NE_Latitude")) {
            LatLng southWest = new LatLng(bundle.getDouble("dbl_SW_Latitude"), bundle.getDouble("dbl_SW_Longitude"));
            LatLng northEast = new LatLng(bundle.getDouble("dbl_NE_Latitude"), bundle.getDouble("dbl_NE_Longitude"));

            wholeWorldBounds = new LatLngBounds(southWest, northEast);
            containsRegion = true;
        }

        return (containsRegion ? wholeWorldBounds : null);
    }

    private boolean isPlaceChanged(Bundle bundle) {

        LatLngBounds currentLoc = place;
        LatLngBounds previousLoc = readPlaceBounds(bundle);

        // Two missing areas count as unchanged; for example, with no current place and a bundle
        // without dbl_NE_Latitude, the result is false.
        if (currentLoc == null) {
            return previousLoc != null;
        } else {
            return !currentLoc.equals(previousLoc);
        }
    }

    private boolean canUseMaps() {
        // Requires an Activity context, SDK level 9 or higher, and OpenGL ES 2 support; if any
        // check fails, the map button is hidden in the constructor.
        return (context instanceof Activity && (AppHelper.getSdkVersion() >= 9 && AppHelper.supportsOpenGlEs2(context)));
    }

    /// <summary>
    ///     Returns the launch intent of the fullscreen maps app, or offers to install it and returns null.
    /// </summary>
    public static Intent getFullscreenMapsIntent(Activity activity, int captionResId) {
        PackageManager packageManager = activity.getPackageManager();
        Intent mapIntent = packageManager.getLaunchIntentForPackage("com.service.fullscreenmaps");
        // A missing launch intent means the maps app is not installed; the user is offered its
        // store page, and the caller gets null and must not start anything.
        if (mapIntent == null) {
            new AlertDialog.Builder(activity).setTitle(captionResId).setIcon(AppHelper.getAppIcon(activity))
                    .setMessage(StringUtils.getMessage(activity, StringRes.mapsAppRequired, StringRes.continueQuestion))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> EditTextPlace.openMapsStore(activity, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return null;
        }
        // SINGLE_TOP reuses the maps activity if it is already on top, instead of stacking a
        // second copy.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return mapIntent;
    }

    private void initViews() {
        // Inflates into this layout (attachToRoot true), so the findViewById calls below find the
        // child views in the inflated layout.
        LayoutInflater.from(context).inflate(ActivityLayoutRes.editTextPlace, this, true);

        streetField = this.findViewById(IdRes.street);
        cityField = this.findViewById(IdRes.city);

        mapButton = this.findViewById(IdRes.mapButton);
        mapIndicator = this.findViewById(IdRes.mapIndicator);
    }

    private void handleGeocodeResponse(String json, LatLngBounds newPlace) {
        try {
            // A null array, or any exception while parsing, falls through to setPlaceGPSOnly,
            // which keeps the area and reports that no address was found.
            final JSONArray addressArray = GeocodingApi.parseResults(context, json);

            if (addressArray != null)
            {
                // Only the first geocoding result is used.
                final GeocodingApi.GeocodedAddress addr = GeocodingApi.parseAddress(addressArray.getJSONObject(0));

                applyAddress(addr.street, addr.city, newPlace);
                return;
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, context);
        }

        setPlaceGPSOnly(newPlace);
    }

    /**
     * The single place where the area changes, so the indicator always matches it; null hides the
     * indicator.
     */
    private void setPlaceGPS(LatLngBounds newPlace) {
        place = newPlace;
        mapIndicator.setVisibility(place == null ? GONE : VISIBLE);
    }

    private void setPlaceGPSOnly(LatLngBounds newPlace) {
        setPlaceGPS(newPlace);
        ErrorReporter.showMessage(context, StringRes.addressNotFound);
    }

    private void requestGeocode(StringBuilder sb, Handler handler, LatLngBounds newPlace) {
        try {
            // Runs on the executor thread; the download blocks, and views are touched only after
            // handler.post returns control to the main thread.
            String json = GeocodingApi.download(sb.toString());
            // and back to the main thread to set the address

            EditTextPlace self = this;
            handler.post(() -> self.handleGeocodeResponse(json, newPlace));
        } catch (IOException exc) {
            // On an IOException nothing is posted, so the area and fields stay unchanged and the
            // error is only reported.
            ErrorReporter.reportException(exc, context);
        }
    }

    private static void openMapsStore(Activity activity, DialogInterface dialog, int id) {
        AppHelper.openPlayStorePage(activity, "com.service.fullscreenmaps");
    }

    private void retryAction(int action, DialogInterface dialog, int id) {
        // Called from the "network required" dialog; passing confirmed as false skips the network
        // check so that the action runs anyway.
        handleAction(action, false);
    }

    private void onAddressChosen(LatLngBounds newPlace, String newStreetField, String newCityField, DialogInterface dialog, int which) {

        setPlaceGPS(newPlace);

        // Position 1 is the looked-up street; if the user kept the current street (position 0),
        // only the area is updated and the text fields are left alone.
        int selectedPosition = AppHelper.getSelectedDialogPosition(dialog);
        if (selectedPosition == 1) {
            streetField.setText(newStreetField);
            cityField.setText(newCityField);
        }
    }


    private boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean confirmed = true;

        // Menu item ids match the action ids in handleAction: 1 edits and 3 removes.
        return handleAction(itemId, confirmed);
    }

    private void showPopupMenu(View view) {
        // With no area set there is nothing to remove, so the button goes straight to the edit
        // action without showing a menu.
        if (place == null) {
            boolean confirmed = true;
            handleAction(1, confirmed);
        } else {
            // создаём всплывающее окошко и пихаем предмет на кнопку вместе с функцией выполнения работы

            PopupMenu popup = new PopupMenu(context, mapButton, Gravity.END);
            Menu menu = popup.getMenu();

            // A disabled first entry that acts as a title for the menu.
            menu.add(StringRes.place).setEnabled(false);

            menu.add(0, 1, 1, StringRes.editPlace);

            if (place != null) {
                menu.add(0, 3, 3, StringRes.removePlace);
            }

            EditTextPlace self = this;
            popup.setOnMenuItemClickListener(item -> self.onMenuItemSelected(item));
            // показываем всплывающее окошко
            popup.show();
        }
    }

    private boolean handleAction(int id, boolean confirmed) {
        try {
            // A confirmed action first checks the network; if there is none, it asks the user and,
            // on OK, retries through retryAction without the check.
            if (confirmed && !AppHelper.isNetworkAvailable(context, false)) {

                final int action = id;
                EditTextPlace self = this;
                new AlertDialog.Builder(context).setTitle(StringRes.place).setIcon(AppHelper.getSecondaryIcon(context))
                        .setMessage(StringUtils.getMessage(context, StringRes.networkRequired, StringRes.continueQuestion))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> self.retryAction(action, dialog, which))
                        .setNegativeButton(android.R.string.cancel, null).show();
            } else {
                switch (id) {
                    case 1: {   // edit GPS
                        final Intent mapIntent = EditTextPlace.getFullscreenMapsIntent(activity, StringRes.place);

                        if (mapIntent != null) {
                            ErrorReporter.showMessage(context, StringRes.selectPlaceHint);
                            // The PLACEPICKER extra and the current bounds are passed to the maps
                            // app, so it can open in picking mode and start at the existing area.
                            mapIntent.putExtra("PLACEPICKER", true);

                            if (place != null) {
                                mapIntent.putExtra("dbl_SW_Latitude", place.southWest.latitude);
                                mapIntent.putExtra("dbl_SW_Longitude", place.southWest.longitude);
                                mapIntent.putExtra("dbl_NE_Latitude", place.northEast.latitude);
                                mapIntent.putExtra("dbl_NE_Longitude", place.northEast.longitude);
                            }

                            // Request code 627; the result is handled in onActivityResult, which
                            // does not check the request code itself.
                            activity.startActivityForResult(mapIntent, 627);
                        }
                        break;
                    }
                    case 3: {  // reset GPS
                        ErrorReporter.showMessage(context, StringRes.placeRemoved);
                        setPlaceGPS(null);
                        break;
                    }
                }

            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, context);
        }
        // Always false, including for the menu items it handles.
        return false;
    }

    public boolean hasDifferentValues(Bundle bundle) {
        // Short-circuits on the first difference, in this order: street text, city text, then
        // area.
        return AppHelper.isTextChangedFromBundle(streetField, "Street", bundle)
                || AppHelper.isTextChangedFromBundle(cityField, "City", bundle)
                || isPlaceChanged(bundle);
    }

    public void onActivityResult(int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bundle mapExtras = resultData.getExtras();

                // An OK result without bounds extras is treated as no selection, and the stored
                // area is kept.
                if (mapExtras == null || !mapExtras.containsKey("dbl_SW_Latitude")) {
                    ErrorReporter.showMessage(context, StringRes.noPlaceSelected);
                    return;
                }

                LatLngBounds bounds = new LatLngBounds(new LatLng(mapExtras.getDouble("dbl_SW_Latitude"), mapExtras.getDouble("dbl_SW_Longitude")),
                        new LatLng(mapExtras.getDouble("dbl_NE_Latitude"), mapExtras.getDouble("dbl_NE_Longitude")));

                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                // Looks up the center of the picked area and asks for at most one result.
                List<Address> addresses = geocoder.getFromLocation(bounds.center().latitude, bounds.center().longitude, 1);

                if (addresses == null || addresses.size() == 0) {
                    // When the platform geocoder finds nothing, the web geocoding service is tried
                    // instead.
                    reverseGeocode(bounds);
                } else {
                    Address address = addresses.get(0);

                    String streetName = address.getAddressLine(0);
                    String postalCode = address.getPostalCode();

                    // The Geocoder's first address line is split into street and city, using the
                    // postal code as a hint.
                    ParsedAddress addr = new ParsedAddress(streetName, postalCode);

                    applyAddress(addr.street, addr.city, bounds);
                }
            } catch (Exception e) {
                ErrorReporter.reportException(e, context);
            }
        }
    }

    public void restorePlace(Bundle savedInstanceState) {
        LatLngBounds newPlace = EditTextPlace.readPlaceBounds(savedInstanceState);
        setPlaceGPS(newPlace);
    }

    public void saveToValues(ContentValues values) {
        values.put("Street", streetField.getText().toString());
        values.put("City", cityField.getText().toString());


        // With no area, all four dbl_ columns are written as null, so stored coordinates are
        // cleared rather than left as they were.
        Double swLongitude = null;
        LatLngBounds cPlace = place;
        if (cPlace != null) {
            values.put("dbl_NE_Latitude", cPlace.northEast.latitude);
            values.put("dbl_NE_Longitude", cPlace.northEast.longitude);

            swLongitude = cPlace.southWest.longitude;

            values.put("dbl_SW_Latitude", cPlace.southWest.latitude);
        } else {
            values.put("dbl_NE_Latitude", (Double) null);
            values.put("dbl_NE_Longitude", (Double) null);

            values.put("dbl_SW_Latitude", (Double) null);
        }
        values.put("dbl_SW_Longitude", swLongitude);
    }

    public void saveState(Bundle outState) {
        LatLngBounds cPlace = place;
        // No keys are written when there is no area, so readPlaceBounds returns null for this
        // bundle on restore.
        if (cPlace != null) {
            outState.putDouble("dbl_NE_Latitude", cPlace.northEast.latitude);
            outState.putDouble("dbl_NE_Longitude", cPlace.northEast.longitude);

            outState.putDouble("dbl_SW_Latitude", cPlace.southWest.latitude);
            outState.putDouble("dbl_SW_Longitude", cPlace.southWest.longitude);
        }
    }

    public void reverseGeocode(LatLngBounds newPlace) {
        try {
            if (AppHelper.isNetworkAvailable(context, false)) {
                // Asks only for rooftop-precision street addresses at the area's center, for
                // example "?latlng=48.1,11.5&location_type=ROOFTOP&result_type=street_address".
                StringBuilder sb = GeocodingApi.buildUrl(context, new StringBuilder().append("?latlng=").append(newPlace.center().latitude).append(",").append(newPlace.center().longitude).append("&location_type=ROOFTOP").append("&result_type=street_address"));

                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());

                // execute the retrieval of the address in executor thread
                EditTextPlace self = this;
                executor.execute(() -> self.requestGeocode(sb, handler, newPlace));
                // shutdown lets the one submitted task finish, refuses new tasks, and lets the
                // thread end once the task is done.
                executor.shutdown();
            } else {
                // Without a network, the area is still stored and the user is told that no address
                // was found.
                setPlaceGPSOnly(newPlace);
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, context);
        }
    }

    public void setText(Bundle bundle) {
        streetField.setText(bundle.getString("Street"));
        cityField.setText(bundle.getString("City"));

        LatLngBounds newPlace = EditTextPlace.readPlaceBounds(bundle);
        setPlaceGPS(newPlace);
    }

    /**
     * Street and city parsed from a single address line; city is "" whenever no split point is
     * found.
     */
    public static class ParsedAddress {
        public String street;
        public String city;

        // Splits an address line into the street part and the rest, divided by " - " or by the postcode
        public ParsedAddress(String addressline, String postcode) {

            city = "";
            street = addressline;

            if (StringUtils.isNullOrEmpty(addressline)) {
                return;
            }

            // For example, "Main St 5 - 12345 Springfield" gives street "Main St 5" and city
            // "12345 Springfield"; a " - " at position 0 is not used.
            int cutPosition = addressline.indexOf(" - ");

            if (cutPosition > 0) {
                street = addressline.substring(0, cutPosition).trim();
                city = addressline.substring(cutPosition + 3).trim();
                return;
            }

            String[] leftAndRight = null;
            int divisorLen = 5;

            if (!StringUtils.isNullOrEmpty(postcode)) {

                // String.split drops trailing empty strings, so a postcode at the very end of the
                // line yields one part, and the digit patterns below are then tried.
                leftAndRight = addressline.split(postcode);
                divisorLen = postcode.length();
            }

            // Fallbacks try five digits, then four digits, then a "12-345" style code, and
            // divisorLen records the length of the matched separator.
            if (leftAndRight == null || leftAndRight.length == 1) {
                leftAndRight = addressline.split("\\d{5}");
                divisorLen = 5;
            }

            if (leftAndRight.length == 1) {
                leftAndRight = addressline.split("\\d{4}");
                divisorLen = 4;    // length of the matched postcode
            }

            if (leftAndRight.length == 1) {
                leftAndRight = addressline.split("\\d{2}-\\d{3}");
                divisorLen = 6;
            }

            if (leftAndRight.length <= 1) {
                return;
            }

            int splitterIndex = -1;

            if (leftAndRight.length == 2) {
                // The postcode is at or near the end of the line; in that case a comma is looked
                // for past the position given by the number of single-digit pieces.
                if (addressline.substring(leftAndRight[0].length()).length() <= divisorLen) {
                    String[] digitParts = addressline.split("\\d{1}");

                    if (digitParts.length > 1)

                        splitterIndex = addressline.indexOf(",", digitParts.length + 1);
                }
            }

            if (splitterIndex <= 0)
            {
                // Otherwise the split point is the last comma before the postcode; for example,
                // "Main St 5, 12345 Springfield" with postcode "12345" gives index 9.
                splitterIndex = leftAndRight[0].lastIndexOf(",");
            }

            if (splitterIndex > 0) {
                String camp = leftAndRight[0].substring(splitterIndex + 1).trim();        // is the last part before the postcode a name?

                // If the text between that comma and the postcode is not judged a name, the line
                // is split at the comma, giving "Main St 5" and "12345 Springfield"; otherwise it
                // is split at the start of the postcode.
                if (!StringUtils.isLikelyName(camp)) {
                    street = addressline.substring(0, splitterIndex).trim();
                    city = addressline.substring(splitterIndex + 1).trim();
                } else {
                    street = leftAndRight[0].trim();
                    city = addressline.substring(leftAndRight[0].length()).trim();
                }
            } else {
                // With no usable comma, everything before the postcode is the street, and the
                // postcode and the rest of the line are the city.
                street = leftAndRight[0].trim();
                city = addressline.substring(leftAndRight[0].length()).trim();
            }
        }
    }
}
