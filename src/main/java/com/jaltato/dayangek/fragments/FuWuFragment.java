package com.jaltato.dayangek.fragments;

import androidx.fragment.app.Fragment;

/**
 * The service page. MainActivity only declares a field of this type and never shows it.
 */
public class FuWuFragment extends Fragment {
}
