/*
 * Builds a single-button alert saying the site list could not be updated in time and the last
 * known list stays in use; OK has no listener, so it only closes the dialog.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CantUpdateSiteListDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = new AlertDialog.Builder(getActivity())
        .setMessage("Can't update site list in reasonable time! Last known site list will be used.")
        .setPositiveButton(android.R.string.ok, null)
        .create();
        return result;
    }
}
