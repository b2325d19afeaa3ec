// Stand-in for the AMap search SDK (it needs AMap's servers): the result code of a search.
package com.amap.api.services.core;

public class AMapException extends Exception {

    public static final int CODE_AMAP_SUCCESS = 1000;
}
