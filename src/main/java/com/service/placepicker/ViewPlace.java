/*
 * A read-only display of a stored street, city and optional map area, filled from a bundle with
 * the same keys that EditTextPlace uses. Tapping the street, the city or the map button opens a
 * geo: URI with the platform's ACTION_VIEW handler. When there is only an area, the street line
 * shows a generic place label, and the caption is hidden when there is nothing at all to show.
 * fillDetails adds the address and a coordinates link to an HtmlBuilder summary.
 */
package com.service.placepicker;

import app.resources.IdRes;
import app.resources.ActivityLayoutRes;
import app.resources.StringRes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import geo.LatLng;
import geo.LatLngBounds;

import com.service.common.AppHelper;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.ViewCaption;

import util.ErrorReporter;
import util.StringUtils;

public class ViewPlace extends RelativeLayout {
    private Context context;
    private LatLngBounds place = null;
    private TextView streetView;
    private TextView cityView;
    private ImageButton mapButton;
    private View mapIndicator;
    private ViewCaption caption;

    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(ActivityLayoutRes.viewPlace, this, true);

        this.caption = this.findViewById(IdRes.caption);
        this.streetView = this.findViewById(IdRes.street);
        this.cityView = this.findViewById(IdRes.city);
        this.mapButton = this.findViewById(IdRes.mapButton);
        this.mapIndicator = this.findViewById(IdRes.mapIndicator);

        // The street and city text share one listener, and the map button gets its own listener,
        // but all three open the same maps view.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                openInMaps();
            }
        };

        this.streetView.setOnClickListener(clickListener);
        this.cityView.setOnClickListener(clickListener);
        this.mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openInMaps();
            }
        });
    }

    private String buildMapsUrl(LatLng center) {
        // Coordinates from the area's center are rounded to six decimal places for the link used
        // in the details summary.
        String url = "https://maps.google.com/maps?q=" + AppHelper.roundTo(place.center().latitude, 6) + "," + AppHelper.roundTo(place.center().longitude, 6);

        return url;
    }

    private void openInMaps() {
        try {

            String name = streetView.getText().toString()
                    .concat("\n")
                    .concat(cityView.getText().toString())
                    .trim();

            final StringBuilder uri = new StringBuilder();

            // With an area, the URI centers on it and labels the marker; for example, center
            // 48.1,11.5 with the name "Main St\nTown" gives
            // "geo:48.1,11.5?q=48.1,11.5(Main%20St%0ATown)".
            if (place != null) {

                uri.append("geo:");
                uri.append(String.valueOf(place.center().latitude));
                uri.append(",");
                uri.append(String.valueOf(place.center().longitude));

                //Google map query parameters to see center of location with marker 
                //Coordinates of the center of the map/label
                if (!StringUtils.isNullOrEmpty(name)) {
                    uri.append("?q=");
                    uri.append(String.valueOf(place.center().latitude));
                    uri.append(",");
                    uri.append(String.valueOf(place.center().longitude));
                    uri.append("(");
                    uri.append(Uri.encode(name));      //label
                    uri.append(")");
                }
            } else if (!StringUtils.isNullOrEmpty(name)) {
                // Without an area, the address text itself becomes the search query, as
                // "geo:0,0?q=" followed by the encoded name.
                uri.append("geo:0,0");
                uri.append("?q=");
                uri.append(Uri.encode(name));
            }

            // An empty URI means there is neither an area nor text, so nothing is launched.
            if (uri.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));

                context.startActivity(intent);
            }

        } catch (Error ex) {
            ErrorReporter.reportError(ex, context);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, context);
        }
    }

    public void fillDetails(HtmlBuilder html) {
        html.appendSectionIfVisible(StringRes.address, streetView, cityView);

        if (place != null) {
            html.appendItem(buildMapsUrl(place.center()));
        }
    }

    public void setText(Bundle bundle) {
        place = EditTextPlace.readPlaceBounds(bundle);
        // The map button and the indicator appear only when the bundle has an area
        // (dbl_NE_Latitude present).
        mapButton.setVisibility(place == null ? GONE : VISIBLE);
        mapIndicator.setVisibility(place == null ? GONE : VISIBLE);

        boolean isDataValid = AppHelper.bindTextView(streetView, bundle.getString("Street"));

        boolean isDataValid1 = AppHelper.bindTextView(cityView, bundle.getString("City"));

        boolean isDataValid2 = isDataValid || isDataValid1;

        // No street or city text was bound, but an area exists, so the street line shows the
        // generic place label to make the caption and the location visible.
        if (!isDataValid2 && place != null) {
            // only a location is set
            isDataValid2 = true;
            streetView.setText(StringRes.place);
            streetView.setVisibility(VISIBLE);
        }
        caption.setVisibility(isDataValid2 ? VISIBLE : GONE);
    }
}
