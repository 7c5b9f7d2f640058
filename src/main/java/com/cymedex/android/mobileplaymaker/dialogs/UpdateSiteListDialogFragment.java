/*
 * Shows a cancelable, indeterminate progress dialog while a fresh site list is requested, and
 * closes it as soon as either a received-list or an error notification arrives. Observers are
 * added in onStart and removed in onStop. The request goes out in each onResume, after the
 * inherited one-minute timeout has been scheduled. If neither notification arrives within a minute
 * of resumed time, the base class shows CantUpdateSiteListDialogFragment tagged
 * "cant_update_site_list" and closes this dialog.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.NotificationCenter;

public class UpdateSiteListDialogFragment extends TimoutDialogFragment {

    private static final long ONE_MINUTE = 60000;
    
    /**
     * Two separate instances, so each can be removed from its own notification name; both simply
     * dismiss the fragment.
     */
    private final NotificationCenter.NotificationListener siteErrorListener = new HideDialogListener();
    private final NotificationCenter.NotificationListener siteListRetrievedListener = new HideDialogListener();
    
    public UpdateSiteListDialogFragment() {
        super(ONE_MINUTE);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog itself also keeps the one-second minimum on its own dismiss().
        NotBlinkingProgressDialog dialog = new NotBlinkingProgressDialog(getActivity());
        dialog.setMessage("Please wait while site list is being updated...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        NotificationCenter.getDefaultCenter().addObserver(siteListRetrievedListener, "SiteListService_ReceivedList");
        NotificationCenter.getDefaultCenter().addObserver(siteErrorListener, "kSiteListService_Error");

    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        //Request an updated site list.
        CymedexLocationManager.sharedManager().requestSingleUpdate();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        NotificationCenter.getDefaultCenter().removeObserver(siteErrorListener);
        NotificationCenter.getDefaultCenter().removeObserver(siteListRetrievedListener);
    }

    private class HideDialogListener implements NotificationCenter.NotificationListener{
        @Override
        public void onNotification(Object object) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected DialogFragment getTimoutFragment() {
        return new CantUpdateSiteListDialogFragment();
    }

    @Override
    protected String getTimeoutTag() {
        return "cant_update_site_list";
    }
}
