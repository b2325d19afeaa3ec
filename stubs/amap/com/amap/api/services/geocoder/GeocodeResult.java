// Stand-in for the AMap search SDK (it needs AMap's servers): the result of an address-to-point
// search, which this app never starts.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
