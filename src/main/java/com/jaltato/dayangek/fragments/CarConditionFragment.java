package com.jaltato.dayangek.fragments;

import androidx.fragment.app.Fragment;

/**
 * The older car-condition page. MainActivity only declares a field of this type; the page it
 * shows is CarConditionFragment_new.
 */
public class CarConditionFragment extends Fragment {
}
