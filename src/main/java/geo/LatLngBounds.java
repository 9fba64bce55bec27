/*
 * A rectangle given by its south-west and north-east corners; equality and hash are built from
 * both corners through LatLng.
 */
package geo;

public class LatLngBounds {
    public final LatLng southWest;
    public final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public LatLng center() {
        // Averages each axis: corners (10, 20) and (12, 24) give (11, 22). getCenter returns the
        // same result.
        return new LatLng((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2);
    }

    public LatLng getCenter() {
        return center();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && ((LatLngBounds) o).southWest.equals(southWest) && ((LatLngBounds) o).northEast.equals(northEast);
    }

    @Override
    public int hashCode() {
        return southWest.hashCode() * 31 + northEast.hashCode();
    }
}
