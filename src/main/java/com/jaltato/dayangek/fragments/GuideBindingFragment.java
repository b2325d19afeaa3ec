/*
 * Builds its page in code with no layout file: a white, centred vertical column with a hint and a
 * button whose click opens BindingDeviceActivity on top of the hosting activity.
 */
package com.jaltato.dayangek.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;

/**
 * Shown on the car tab to a user with no bound device: says so and opens the binding screen.
 */
public class GuideBindingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is used only for its context, and nothing is attached to container here,
        // because the fragment manager adds the returned root itself.
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        TextView hint = new TextView(inflater.getContext());
        hint.setText("您还没有绑定车辆，请先绑定设备");
        hint.setTextColor(Color.BLACK);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint);
        Button bind = new Button(inflater.getContext());
        bind.setText("绑定设备");
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is the host that starts the binding screen; this page stays behind
                // it, so the user comes back here after leaving that screen.
                startActivity(new Intent(getActivity(), BindingDeviceActivity.class));
            }
        });
        root.addView(bind);
        return root;
    }
}
