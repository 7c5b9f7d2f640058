/*
 * Builds a single-button alert saying the location could not be found in time and the last known
 * one will be used; the OK button has a null listener, so tapping it only closes the dialog.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CantGetLocationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = new AlertDialog.Builder(getActivity())
                .setMessage("Can't retrieve location in reasonable time! Last known location will be used.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        return result;
    }
}
