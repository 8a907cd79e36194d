/*
 * Holds one route between two locations: start and end addresses and coordinates, a bounding box,
 * distance in metres, duration in seconds, a polyline points string and a summary. Fields are set
 * only by the constructors and have no setters. The class is Parcelable so Android can pass it in
 * Intents and Bundles: writeToParcel writes the nine fields in a fixed order, and CREATOR rebuilds
 * a Route through the Parcel constructor, which reads them back in that same order. equals and
 * hashCode cover all nine fields and accept nulls.
 */
package com.tk.ibb.izmirtrafik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Model class for route between two locations
 */
public class Route implements Parcelable{
    /**
     * Android's Parcelable contract needs this field to turn parcels back into Route objects.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            // Returns an array of the given size with every slot null, which the framework then
            // fills.
            return new Route[size];
        }
    };
    // Start and end address, start and end location, route distance, duration, polyline points
    private String startAddress;
    private String endAddress;
    private LatLng startLocation;
    private LatLng endLocation;
    private LatLngBounds bounds;
    private int distanceInMeters;
    private int durationInSeconds;
    private String polylinePoints;
    private String summary;

    /**
     * Stores each argument as given with no checks, so any field may be null; equals and hashCode
     * allow for that.
     */
    public Route(String startAddress, String endAddress, LatLng startLocation, LatLng endLocation, LatLngBounds bounds, int distanceInMeters, int durationInSeconds, String polylinePoints, String summary) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.bounds = bounds;
        this.distanceInMeters = distanceInMeters;
        this.durationInSeconds = durationInSeconds;
        this.polylinePoints = polylinePoints;
        this.summary = summary;
    }

    /**
     * Must read in exactly the order writeToParcel writes: two strings, three values, two ints,
     * two strings. If the order changes on one side only, fields get the wrong data. readValue is
     * given the Maps classes' loader so it can create the LatLng and LatLngBounds objects.
     */
    protected Route(Parcel in) {
        startAddress = in.readString();
        endAddress = in.readString();
        startLocation = (LatLng) in.readValue(LatLng.class.getClassLoader());
        endLocation = (LatLng) in.readValue(LatLng.class.getClassLoader());
        bounds = (LatLngBounds) in.readValue(LatLngBounds.class.getClassLoader());
        distanceInMeters = in.readInt();
        durationInSeconds = in.readInt();
        polylinePoints = in.readString();
        summary = in.readString();
    }

    /**
     * The getClass check means an instance of a subclass is never equal to a plain Route. The int
     * fields are compared first because they are cheap.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Route route = (Route) o;

        if (distanceInMeters != route.distanceInMeters) return false;
        if (durationInSeconds != route.durationInSeconds) return false;
        if (startAddress != null ? !startAddress.equals(route.startAddress) : route.startAddress != null)
            return false;
        if (endAddress != null ? !endAddress.equals(route.endAddress) : route.endAddress != null)
            return false;
        if (startLocation != null ? !startLocation.equals(route.startLocation) : route.startLocation != null)
            return false;
        if (endLocation != null ? !endLocation.equals(route.endLocation) : route.endLocation != null)
            return false;
        if (bounds != null ? !bounds.equals(route.bounds) : route.bounds != null) return false;
        if (polylinePoints != null ? !polylinePoints.equals(route.polylinePoints) : route.polylinePoints != null)
            return false;
        return summary != null ? summary.equals(route.summary) : route.summary == null;

    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal routes get equal hashes, and a null field
        // adds 0. Example: all object fields null, distance 100 and duration 60 gives 0, then 100,
        // then 31*100+60=3160, then 97960, then 3036760. Larger values wrap around as int
        // overflow.
        int result = startAddress != null ? startAddress.hashCode() : 0;
        result = 31 * result + (endAddress != null ? endAddress.hashCode() : 0);
        result = 31 * result + (startLocation != null ? startLocation.hashCode() : 0);
        result = 31 * result + (endLocation != null ? endLocation.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + distanceInMeters;
        result = 31 * result + durationInSeconds;
        result = 31 * result + (polylinePoints != null ? polylinePoints.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor; writeValue tags each location and
        // the bounds with their type so readValue can rebuild them.
        dest.writeString(startAddress);
        dest.writeString(endAddress);
        dest.writeValue(startLocation);
        dest.writeValue(endLocation);
        dest.writeValue(bounds);
        dest.writeInt(distanceInMeters);
        dest.writeInt(durationInSeconds);
        dest.writeString(polylinePoints);
        dest.writeString(summary);
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public LatLng getEndLocation() {
        return endLocation;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public String getPolylinePoints() {
        return polylinePoints;
    }

    public String getSummary() {
        return summary;
    }
}
