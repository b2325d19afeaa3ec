package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;

/**
 * Shows a place: the address of the Tip given as "tip" in the "bund" Bundle, and a marker at its
 * point on the map.
 */
public class ShowMarkActivity extends BaseActivity {

    private TextureMapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("车辆位置");
        Bundle bund = getIntent().getBundleExtra("bund");
        bund.setClassLoader(Tip.class.getClassLoader());
        Tip tip = bund.getParcelable("tip");
        addText(body, tip.getAddress());
        mapView = new TextureMapView(this);
        body.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(400)));
        mapView.onCreate(savedInstanceState);
        LatLonPoint point = tip.getPoint();
        LatLng position = new LatLng(point.getLatitude(), point.getLongitude());
        MarkerOptions marker = new MarkerOptions();
        marker.position(position);
        mapView.getMap().addMarker(marker);
        mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(position));
        mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
