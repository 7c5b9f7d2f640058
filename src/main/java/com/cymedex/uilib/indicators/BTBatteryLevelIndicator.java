/*
 * Shows the device battery as one of six skin icons, chosen by charge percentage and by whether
 * the battery is charging or full. Icons are loaded once at construction from a separate skin
 * package; if that package can't be found, the arrays stay null and the view keeps whatever image
 * it already had. While the view is attached to a window, a receiver for battery-change broadcasts
 * passes each new intent to checkBattery. Attaching also reads the last sticky broadcast at once,
 * so the icon is right before the next change arrives, and detaching unregisters the receiver.
 */
package com.cymedex.uilib.indicators;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymedex.extresapk.ExtResApk;

public class BTBatteryLevelIndicator extends ImageView
{
    public interface OnTripleTapListener
    {
        public void onTripleTap(View v);
    }
    
    static final String TAG = "BTBatteryLevelIndicator";
    
    private BroadcastReceiver           batteryReceiver = null;
    
    protected OnTripleTapListener _tripleTapListener = null;

    /**
     * Six charge buckets, one per icon loaded in init; both arrays below are indexed
     * 0..MAX_LEVELS-1 by checkBattery.
     */
    private static final int MAX_LEVELS = 6;

    /**
     * Slot i holds the icon for bucket i while charging. Entries stay null when the skin package
     * can't be found, and checkBattery then leaves the current image in place.
     */
    Drawable[] icons_charging = new Drawable[MAX_LEVELS]; 
    Drawable[] icons_discharging = new Drawable[MAX_LEVELS]; 

    /**
     * Puts this view into the layout in place of the view tagged replace_id_string. It copies that
     * view's tag, layout params, padding and visibility, and takes its child index so the siblings
     * keep their order. If rootView, the tagged view or its parent is null, nothing is replaced
     * and the view is only initialised.
     */
    public BTBatteryLevelIndicator(Activity context, View rootView, String replace_id_string) 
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
                    // The index must be read before removeView, because removing the old view
                    // shifts the later children down by one.
                    index = parent.indexOfChild(replaceView);
                    parent.removeView(replaceView);
                    parent.addView(this, index);
                }
            }
        }
        
        init(context);
    }

    public BTBatteryLevelIndicator(Context context)
    {
        super(context);
        init(context);
    }

    public BTBatteryLevelIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    
    /**
     * Fills both icon arrays from the external skin package. A NameNotFoundException is caught and
     * dropped, so construction still succeeds and every slot stays null.
     */
    private void init(Context context)
    {
        try {
            ExtResApk resources = new ExtResApk(context, "com.cymedex.navbarskin.generic");
            if (resources != null) {
                icons_charging[0] = resources.getDrawable("battery_0_charging");
                icons_charging[1] = resources.getDrawable("battery_20_charging");
                icons_charging[2] = resources.getDrawable("battery_40_charging");
                icons_charging[3] = resources.getDrawable("battery_60_charging");
                icons_charging[4] = resources.getDrawable("battery_80_charging");
                icons_charging[5] = resources.getDrawable("battery_100_charging");
                        
                icons_discharging[0] = resources.getDrawable("battery_0");
                icons_discharging[1] = resources.getDrawable("battery_20");
                icons_discharging[2] = resources.getDrawable("battery_40");
                icons_discharging[3] = resources.getDrawable("battery_60");
                icons_discharging[4] = resources.getDrawable("battery_80");
                icons_discharging[5] = resources.getDrawable("battery_100");

            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }
    }
    
    
    /**
     * A new receiver is registered on every attach. It is paired with onDetachedFromWindow, which
     * unregisters it, so the receiver is only registered while the view is in a window.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        batteryReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                checkBattery(intent);
            }
        };
        if (batteryReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Context context = getContext();
            context.registerReceiver(batteryReceiver, filter);
        }

        // Passing null makes checkBattery read the sticky battery broadcast, so the icon is set
        // immediately.
        checkBattery(null);
    }
    
    
    
    @Override
    protected void onDetachedFromWindow()
    {
        if (batteryReceiver != null) {
            Context context = getContext();
            context.unregisterReceiver(batteryReceiver);
        }

        super.onDetachedFromWindow();
    }

    
    
    /**
     * Picks and shows an icon from a battery intent. If the intent is null, it uses the sticky
     * broadcast instead. When neither is available, the image is left unchanged.
     */
    public void checkBattery(Intent batteryStatus)
    {
        // Without an intent, read the sticky battery broadcast directly
        if (batteryStatus == null) {
            IntentFilter  filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver subscribes to nothing; the call only returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if there is none.
            batteryStatus = getContext().registerReceiver(null, filter);
        }
            
        if (batteryStatus != null) {
            
            int  batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int  batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            
            // A missing or zero scale leaves percent at 0, which selects the lowest icon.
            // Otherwise integer division rounds down: level 7 of scale 8 gives 700/8 = 87.
            int  percent = 0;
            if (batteryScale > 0)
                percent = (batteryLevel * 100) / batteryScale;
            
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // A full battery counts as charging, so a plugged-in device at 100% shows the charging
            // icon.
            boolean  isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            
            // The buckets are under 10 → 0, 10–29 → 1, 30–49 → 2, 50–69 → 3, 70–89 → 4, and 90 or
            // more → 5. For example, 87% gives index 4, which is the 80 icon. Any value above 100
            // still falls into index 5, so the index always stays within the arrays.
            int icon_index = 0;
            if (percent < 10)
                icon_index = 0;
            else if (percent < 30)
                icon_index = 1;
            else if (percent < 50)
                icon_index = 2;
            else if (percent < 70)
                icon_index = 3;
            else if (percent < 90)
                icon_index = 4;
            else
                icon_index = 5;
            
                
            // A null slot keeps the previous image rather than clearing it.
            if (isCharging) {
                if (icons_charging[icon_index] != null) {
                    setImageDrawable(icons_charging[icon_index]);
                }
            }
            else {
                if (icons_discharging[icon_index] != null) {
                    setImageDrawable(icons_discharging[icon_index]);
                }
            }
            
        }
    }

    
    public void setOnTripleTapListener(OnTripleTapListener listener)
    {
        _tripleTapListener = listener;
    }

}
