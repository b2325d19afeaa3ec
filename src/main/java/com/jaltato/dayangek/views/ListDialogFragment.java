package com.jaltato.dayangek.views;

import androidx.fragment.app.DialogFragment;

/**
 * The mine page's list dialog; the page keeps a field of this type and opens none yet.
 */
public class ListDialogFragment extends DialogFragment {
}
