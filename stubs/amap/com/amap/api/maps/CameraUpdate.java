// Stand-in for the AMap map SDK (it needs AMap's servers and native libraries): a camera move,
// to a centre, a zoom level, or both.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
