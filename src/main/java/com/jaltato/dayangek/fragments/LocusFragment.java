package com.jaltato.dayangek.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The track page. MainActivity creates it with a type and an action to run when it opens
 * (pendingActionId, a view id), but shows the shop page on that tab instead.
 */
public class LocusFragment extends Fragment {

    public int pendingActionId = 0;

    public LocusFragment(int type) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
