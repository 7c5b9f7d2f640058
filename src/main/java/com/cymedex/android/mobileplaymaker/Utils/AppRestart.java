/*
 * Restarts the app by scheduling the package's own launch intent through AlarmManager and then
 * killing the current process, so the new process starts from the launcher activity.
 */
package com.cymedex.android.mobileplaymaker.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppRestart {
	public static void hardRestart(Context appContext) {
		PackageManager packageManager = appContext.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(appContext
				.getPackageName());
		int mPendingIntentId = 0;
		PendingIntent mPendingIntent = PendingIntent.getActivity(appContext,
				mPendingIntentId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		// The alarm must be registered before System.exit ends the process; it fires roughly 100
		// ms later on the wall clock and starts the launch intent.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
				mPendingIntent);
		System.exit(0);
	}
}
