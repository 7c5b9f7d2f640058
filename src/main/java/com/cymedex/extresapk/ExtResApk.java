package com.cymedex.extresapk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Gives access by name to the resources of another installed package.
 */
public class ExtResApk {
	private final String packageName;
	private final Resources resources;

	// throws NameNotFoundException if the package is not installed (or not visible to this app)
	public ExtResApk(Context context, String packageName) throws PackageManager.NameNotFoundException {
		this.packageName = packageName;
		this.resources = context.getPackageManager().getResourcesForApplication(packageName);
	}

	// the package's drawable with the given name, or null if it has none
	public Drawable getDrawable(String name) {
		int id = resources.getIdentifier(name, "drawable", packageName);
		if (id == 0) {
			return null;
		}
		try {
			return resources.getDrawable(id, null);
		}
		catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
