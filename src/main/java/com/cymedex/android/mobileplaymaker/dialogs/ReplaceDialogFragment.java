/*
 * Makes show() replace rather than stack: before adding itself under a tag, it looks the tag up
 * and dismisses the match, allowing state loss, if that match is an added DialogFragment.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ReplaceDialogFragment extends DialogFragment {
    
    private static final String TAG = ReplaceDialogFragment.class.getSimpleName();

    @Override
    public void show(FragmentManager manager, String tag) {
        Fragment existFragment = manager.findFragmentByTag(tag);
        //Dismiss an already shown dialog fragment with the same tag first.
        if (existFragment instanceof DialogFragment && existFragment.isAdded()) {
            ((DialogFragment)existFragment).dismissAllowingStateLoss();
        }
        super.show(manager, tag);
    }


}
