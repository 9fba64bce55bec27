/*
 * Writes placemarks to a UTF-8 file in the app cache as they are added. Call start first; if it
 * returns true, call add for each place, then getFile to write the closing tags and get the file.
 * close drops the writer without writing those tags, and placemarks counts what add actually
 * wrote.
 */
package kml;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

import app.export.ExportHelper;
import geo.LatLng;
import util.ErrorReporter;

/**
 * Writes a KML file of places: each one a placemark with its name, its address as description,
 * a point at the centre of its area and the area's outline when it has one.
 */
public class KmlBuilder {
    /**
     * Always cache/kml/places.kml, so each start overwrites the previous file.
     */
    private File file;
    private Writer writer;
    private int placemarks;

    public boolean start(ExportHelper.ExportCallback callback, Activity activity) {
        try {
            File folder = new File(activity.getCacheDir(), "kml");
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Cannot create " + folder);
            file = new File(folder, "places.kml");
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
            return true;
        } catch (IOException e) {
            ErrorReporter.reportException(e, activity);
            close();
            return false;
        }
    }

    private static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    private static String coordinate(double latitude, double longitude) {
        // KML puts longitude before latitude, then altitude 0. Locale.US keeps the decimal point,
        // so (1.5, -2.25) gives "-2.2500000,1.5000000,0".
        return String.format(Locale.US, "%.7f,%.7f,0", longitude, latitude);
    }

    /** A place without coordinates (both corners at 0,0) is left out. */
    public void add(String name, String street, String city, LatLng southWest, LatLng northEast) throws IOException {
        if (southWest.latitude == 0 && southWest.longitude == 0 && northEast.latitude == 0 && northEast.longitude == 0)
            return;
        StringBuilder kml = new StringBuilder("<Placemark><name>").append(escape(name)).append("</name><description>");
        kml.append(escape(street));
        // The comma goes in only when both parts are present, so a city alone gets no leading
        // comma.
        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city))
            kml.append(", ");
        kml.append(escape(city)).append("</description><MultiGeometry><Point><coordinates>");
        kml.append(coordinate((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2));
        kml.append("</coordinates></Point>");
        // An outline needs extent on both axes; a single point or a line gets only the Point.
        if (southWest.latitude != northEast.latitude && southWest.longitude != northEast.longitude) {
            kml.append("<Polygon><outerBoundaryIs><LinearRing><coordinates>");
            kml.append(coordinate(southWest.latitude, southWest.longitude)).append(' ');
            kml.append(coordinate(southWest.latitude, northEast.longitude)).append(' ');
            kml.append(coordinate(northEast.latitude, northEast.longitude)).append(' ');
            kml.append(coordinate(northEast.latitude, southWest.longitude)).append(' ');
            // The ring repeats its first corner to close, giving five coordinates.
            kml.append(coordinate(southWest.latitude, southWest.longitude));
            kml.append("</coordinates></LinearRing></outerBoundaryIs></Polygon>");
        }
        kml.append("</MultiGeometry></Placemark>\n");
        writer.write(kml.toString());
        // Counted only after a successful write, so places that were skipped are not counted.
        placemarks++;
    }

    public boolean hasPlacemarks() {
        return placemarks > 0;
    }

    /** Finishes the document; the file is complete once this returns. */
    public File getFile() throws IOException {
        // The writer is set to null after closing, so a second call returns the file without
        // writing the closing tags again.
        if (writer != null) {
            writer.write("</Document>\n</kml>\n");
            writer.close();
            writer = null;
        }
        return file;
    }

    public void close() {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException e) {
            // A failed close is only logged; writer is cleared either way.
            ErrorReporter.logError(e);
        }
        writer = null;
    }
}
