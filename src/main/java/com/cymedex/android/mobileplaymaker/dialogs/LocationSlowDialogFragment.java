/*
 * Builds a single-button alert asking the user to turn on network-based location because finding
 * the location may be slow; as a ReplaceDialogFragment, showing it under a tag first closes any
 * added dialog fragment with that tag.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class LocationSlowDialogFragment extends ReplaceDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = new AlertDialog.Builder(getActivity())
        .setMessage("Retrieving location might be slow. Please turn on retrieving location using wireless networks.")
        .setPositiveButton(android.R.string.ok, null)
        .create();
        return result;
    }
}
