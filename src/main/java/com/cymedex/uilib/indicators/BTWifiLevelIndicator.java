/*
 * Shows Wi‑Fi signal strength as one of five skin icons loaded at construction from a separate
 * skin package. While the view is attached, a receiver listens for Wi‑Fi network, supplicant,
 * radio state and RSSI broadcasts. Each broadcast calls checkWifi, which ignores the intent and
 * asks WifiManager for the current connection's RSSI. Attaching also calls checkWifi once so the
 * icon is right at once, and detaching unregisters the receiver.
 */
package com.cymedex.uilib.indicators;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymedex.extresapk.ExtResApk;

public class BTWifiLevelIndicator extends ImageView
{
    public interface OnTripleTapListener
    {
        public void onTripleTap(View v);
    }
    
    static final String TAG = "BTWifiLevelIndicator";
    
    private BroadcastReceiver           wifiReceiver = null;
    
    protected OnTripleTapListener _tripleTapListener = null;

    /**
     * One icon per signal level 0..4. MAX_LEVELS is a static constant, so it already has its value
     * when this instance field is initialised, even though it is declared further down.
     */
    Drawable[] icons = new Drawable[MAX_LEVELS]; 

    /**
     * Takes the place of the view tagged replace_id_string at the same child index in its parent,
     * copying that view's tag, layout params, padding and visibility. If rootView, that view or
     * its parent is null, the view is only initialised.
     */
    public BTWifiLevelIndicator(Activity context, View rootView, String replace_id_string) 
    {
        super(context);
        
        if (rootView != null) {
            View replaceView = rootView.findViewWithTag(replace_id_string);
            if (replaceView != null) {
                ViewGroup parent = (ViewGroup)replaceView.getParent();
                if (parent != null) {
                    int index = -1;
                    
                    setTag(replace_id_string);
                    setLayoutParams(replaceView.getLayoutParams());
                    setPadding(replaceView.getPaddingLeft(), replaceView.getPaddingTop(), replaceView.getPaddingRight(), replaceView.getPaddingBottom());
                    setVisibility(replaceView.getVisibility());
                    index = parent.indexOfChild(replaceView);
                    parent.removeView(replaceView);
                    parent.addView(this, index);
                }
            }
        }
        
        init(context);
    }

    
    
    public BTWifiLevelIndicator(Context context)
    {
        super(context);
        init(context);
    }

    public BTWifiLevelIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    
    /**
     * Passed to calculateSignalLevel, so levels run from 0 to 4 and line up with the five icons
     * loaded in init.
     */
    private static final int MAX_LEVELS = 5;
    
    /**
     * A NameNotFoundException for the skin package is dropped, which leaves every icon null and
     * the image unchanged.
     */
    private void init(Context context)
    {
        try {
            ExtResApk resources = new ExtResApk(context, "com.cymedex.navbarskin.generic");
            if (resources != null) {
                icons[0] = resources.getDrawable("wifi_0");
                icons[1] = resources.getDrawable("wifi_25");
                icons[2] = resources.getDrawable("wifi_50");
                icons[3] = resources.getDrawable("wifi_75");
                icons[4] = resources.getDrawable("wifi_100");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }

    }
    
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        wifiReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                checkWifi();
            }
        };
        if (wifiReceiver != null) {
            // Several actions are registered so that changes in connection, supplicant, radio
            // state and RSSI all lead to a fresh query in checkWifi.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            Context context = getContext();
            context.registerReceiver(wifiReceiver, filter);
        }

        checkWifi();
    }
    
    
    
    @Override
    protected void onDetachedFromWindow()
    {
        if (wifiReceiver != null) {
            Context context = getContext();
            context.unregisterReceiver(wifiReceiver);
        }

        super.onDetachedFromWindow();
    }

    
    
    /**
     * Reads the RSSI of the current connection and maps it into MAX_LEVELS buckets, where 0 is the
     * weakest and 4 the strongest, then shows the matching icon.
     */
    public void checkWifi()
    {
        WifiManager wifi_manager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi_manager != null) {
            WifiInfo wifi_info = wifi_manager.getConnectionInfo();
            int rssi = wifi_info.getRssi();
            int level = WifiManager.calculateSignalLevel(rssi, MAX_LEVELS);
            
            // The range check keeps the array index valid, and a null icon leaves the previous
            // image in place.
            if (level >= 0 && level < MAX_LEVELS && icons[level] != null) {
                setImageDrawable(icons[level]);
            }
            
        }
        
    }

    
    public void setOnTripleTapListener(OnTripleTapListener listener)
    {
        _tripleTapListener = listener;
    }

}
