// Stand-in for the AMap map SDK (it needs AMap's servers and native libraries): what a marker
// shows and where.
package com.amap.api.maps.model;

public class MarkerOptions {

    LatLng position;
    boolean draggable;
    BitmapDescriptor icon;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
