/*
 * Hosts one AMap TextureMapView made in code and passes the fragment's lifecycle steps on to it,
 * which the map view needs in order to run.
 */
package com.jaltato.dayangek.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.TextureMapView;

/**
 * The navigation tab: the map.
 */
public class NavigationFragment extends Fragment {

    private TextureMapView mapView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TextureMapView(inflater.getContext());
        // Passing the saved state lets the map restore itself when the fragment is recreated.
        mapView.onCreate(savedInstanceState);
        return mapView;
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
        // The map is destroyed before super, while its view still exists.
        mapView.onDestroy();
        super.onDestroyView();
    }
}
