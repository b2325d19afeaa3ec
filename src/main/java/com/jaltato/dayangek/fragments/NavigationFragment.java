package com.jaltato.dayangek.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.utils.AppStateManager;

/**
 * The navigation tab: the map with the car's last known position (app.latitude/longitude, as the
 * car page last read it) marked, and its address.
 */
public class NavigationFragment extends Fragment {

    private TextureMapView mapView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PhoneApplication app = (PhoneApplication) requireActivity().getApplication();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView addressView = new TextView(inflater.getContext());
        addressView.setTextColor(Color.BLACK);
        addressView.setTextSize(16);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        addressView.setPadding(pad, pad, pad, pad);
        addressView.setText(app.lastAddress == null ? "暂无车辆位置" : app.lastAddress);
        root.addView(addressView);
        mapView = new TextureMapView(inflater.getContext());
        root.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mapView.onCreate(savedInstanceState);
        if (app.latitude != 0 || app.longitude != 0) {
            LatLng car = AppStateManager.getInstance(app).convertCoordinate(new LatLng(app.latitude, app.longitude));
            MarkerOptions marker = new MarkerOptions();
            marker.position(car);
            mapView.getMap().addMarker(marker);
            mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(car));
            mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(16));
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }
}
