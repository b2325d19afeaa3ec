// Stand-in for the AMap search SDK (it needs AMap's servers): a point-to-address query. The
// stand-in's answer depends on the point alone, so the radius and coordinate type are not kept.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

    final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }
}
