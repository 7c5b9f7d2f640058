/*
 * Helpers that scale a view tree from a design size to the real display, detach drawables from a
 * view tree, set text properties, swap views and wire click actions. Text and typeface helpers
 * call public methods through reflection, so one helper serves any View subclass that declares
 * them, and lookup or call failures are swallowed. The public scaleLayout turns display pixels,
 * the base size and screen density into per-axis factors, then the private recursive scaleLayout
 * applies them to every descendant's layout params and text size.
 */
package com.cymedex.uilib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;

public class BTUILib {
	private static final String TAG = "BTUILib";

	public enum ScaleType { FIT_XY, ASPECT_FIT }
	
	public static void scaleLayout(Window window, ViewGroup vg, float baseWidth, float baseHeight, ScaleType scaleType) {
		DisplayMetrics metrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources res = window.getContext().getResources();
		float density = res.getDisplayMetrics().density;

		// Base sizes are in density-independent units: a 1280 px wide display at density 2.0 with
		// baseWidth 640 gives 1280 / 640 / 2.0 = 1.0.
		float xScale = metrics.widthPixels / baseWidth / density;
		float yScale = metrics.heightPixels / baseHeight / density;

		if (scaleType == ScaleType.FIT_XY) {
			scaleLayout(vg, xScale, yScale);
		}
		else if (scaleType == ScaleType.ASPECT_FIT) {
			// ASPECT_FIT takes the smaller factor so both axes fit: xScale 1.2 and yScale 0.9
			// scale both by 0.9. A null scaleType scales nothing.
			float scale = Math.min(xScale, yScale);
			scaleLayout(vg, scale, scale);
		}
	}
	
	public static float getXScale(Window window, float baseWidth) {
		DisplayMetrics metrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources res = window.getContext().getResources();
		float density = res.getDisplayMetrics().density;
		float xScale = metrics.widthPixels / baseWidth / density;
		return xScale;
	}
	
	public static float getYScale(Window window, float baseHeight) {
		DisplayMetrics metrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources res = window.getContext().getResources();
		float density = res.getDisplayMetrics().density;
		float yScale = metrics.heightPixels / baseHeight / density;
		return yScale;
	}
	
	// walk through view hierarchy, removing all references from drawables etc
	private static void unbindDrawables(View view, String indent)
	{
		android.util.Log.v(TAG, indent + "unbinding:" + view.getClass());
		// Clearing the callback stops the background drawable from holding a reference back to
		// this view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			String childIndent = indent + "\t";
			// Children are visited before removeAllViews runs below, because afterwards
			// getChildCount would be 0 and the subtree would not be unbound.
			for (int i=0; i<vg.getChildCount(); i++) {
				unbindDrawables(vg.getChildAt(i), childIndent);
			}
		}
		indent += "\t\t"; // a little more indent...
		try {
			// getMethod only sees public methods. Any failure is swallowed, including a missing
			// setImageDrawable after getDrawable succeeded, so the drawable may be left in place.
			Method m = view.getClass().getMethod("getDrawable");
			android.util.Log.v(TAG, indent + "found getDrawable, invoking...");
			Drawable drawable = (Drawable)m.invoke(view);
			unbindDrawable(drawable, indent + "\t"); // a bit more...
			m = view.getClass().getMethod("setImageDrawable", Drawable.class);
			m.invoke(view, new Object[] { null });
			android.util.Log.v(TAG, indent + "found setImageDrawable - set to null.");
		}
		catch (Exception e) {
			// silent - this object does not have the requested method...
		}
		try {
			Method m = view.getClass().getMethod("removeAllViews");
			m.invoke(view);
			android.util.Log.v(TAG, indent + "found removeAllViews");
		}
		catch (Exception e) {
			// silent - this object does not have the requested method...
		}
	}
	
	// currently does nothing
	private static void unbindDrawable(Drawable drawable, String indent) {
	}
	
	public static void unbindDrawables(View view) {
		// Collecting before each reading makes the native heap figures nearer to live memory; the
		// two figures are only logged.
		System.gc();
		// Bytes are divided by 1024 * 1024 to give megabytes with two decimals.
		float usedMegs = android.os.Debug.getNativeHeapAllocatedSize() / (1024.0f*1024.0f);
		android.util.Log.v(TAG, String.format("\n\n------------------------------------------------\nMemory Used BEFORE unbinding: %.2f MB", usedMegs));
		unbindDrawables(view, "");
		System.gc();
		usedMegs = android.os.Debug.getNativeHeapAllocatedSize() / (1024.0f*1024.0f);
		android.util.Log.v(TAG, String.format("------------------------------------------------\nMemory Used AFTER unbinding: %.2f MB\n------------------------------------------------\n\n\n", usedMegs));
	}
	
	public static void setUpTextShadow(View v, float radius, float dx, float dy, int color) {
		if (v != null) {
			try {
				// getMethod matches declared parameter types exactly, so the primitive float and
				// int classes are needed to find setShadowLayer.
				Method m = v.getClass().getMethod("setShadowLayer", float.class, float.class, float.class, int.class);
				m.invoke(v, radius,dx,dy,color);
			}
			catch (Exception e) {
				// silent - this object does not have the requested method...
			}
		}
	}
	
	public static void setTextColor(View v, int color) {
		if (v != null) {
			try {
				Method m = v.getClass().getMethod("setTextColor", int.class);
				m.invoke(v, color);
			}
			catch (Exception e) {
				// silent - this object does not have the requested method...
			}
		}
	}
	
	public static void setText(View v, String string) {
		if (v != null) {
			try {
				// The lookup asks for a CharSequence parameter; a String parameter type would not
				// match a setText(CharSequence) declaration.
				Method m = v.getClass().getMethod("setText", CharSequence.class);
				m.invoke(v, string);
			}
			catch (Exception e) {
				// silent - this object does not have the requested method...
			}
		}
	}
	
	public static void setTypeFaceForBatch(Window win, String fontName, int[] resIdList) {
		// If no typeface comes back for fontName, no view is changed.
		Typeface typeFace = Typefaces.get(win.getContext(), fontName);
		if (typeFace != null) {
			for (int resId : resIdList) {
				// A missing resId gives null here; the NullPointerException it causes is caught
				// below and that id is skipped.
				final View v = win.findViewById(resId);
				try {
					Method m = v.getClass().getMethod("setTypeface", Typeface.class);
					m.invoke(v, typeFace);
				}
				catch (Exception e) {
					// silent - this object does not have the requested method (or the view was not found)...
				}
			}
		}
	}
	
	public static TextView createMemoryLabel(Context context, ViewGroup attachToThisRoot) {
		TextView memoryTextView = new TextView(context);
		if (memoryTextView != null) {
			float usedMegs = android.os.Debug.getNativeHeapAllocatedSize() / (1024.0f*1024.0f);
			String usedMegsString = String.format("Memory Used: %.2f MB", usedMegs);
			memoryTextView.setText(usedMegsString);
			memoryTextView.setTextColor(Color.BLACK);
			memoryTextView.setShadowLayer(1.0f, 1.0f, 1.0f, 0xffcccccc);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			memoryTextView.setLayoutParams(layoutParams);
			if (attachToThisRoot != null) {
				attachToThisRoot.addView(memoryTextView);
			}
		}
		return memoryTextView;
	}
	
	public static void removeViewFromParent(View v) {
		// A view with no parent is left as it is.
		ViewGroup vg = (ViewGroup)v.getParent();
		if (vg != null) {
			vg.removeView(v);
		}
	}
	
	public static void replaceView(View oldView, View newView) {
		// * force new view to have the old view's layout params...
		ViewGroup.LayoutParams oldLayoutParams = oldView.getLayoutParams();
		// The new view takes the old view's layout params object, so both share it until the old
		// view is removed.
		newView.setLayoutParams(oldLayoutParams);

		// * remove the new view from its parent...
		ViewGroup parent = (ViewGroup)oldView.getParent();
		// newView is detached first because addView throws if the child already has a parent.
		removeViewFromParent(newView);

		// * add the new view at the position of the old view...
		parent.addView(newView, parent.indexOfChild(oldView) );

		// * remove old view from its parent
		removeViewFromParent(oldView);
	}
	
	/**
	 * Only a Runnable or an Intent assigns a listener; any other obj leaves the view unchanged. A
	 * missing view throws inside the try and is logged as a warning.
	 */
	public static void assignToButton(final Window window, int resId, final Object obj) {
		try {
			final View v = window.findViewById(resId);
			if (obj instanceof Runnable) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each click creates a Handler on the clicking thread's looper and posts
						// the Runnable, so it runs after the click event returns rather than
						// inside it.
						new Handler().post((Runnable)obj);
					}
				});
			}
			else if (obj instanceof Intent) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The Intent is started from the window's context on every click.
						window.getContext().startActivity((Intent)obj);
					}
				});
			}
		}
		catch (Exception e) {
			android.util.Log.w(TAG, "Unable to assign object to button (" + resId + ")");
			e.printStackTrace();
		}
	}
	
	private static void scaleLayout(ViewGroup vg, float xScale, float yScale) {
		for (int childId = 0; childId < vg.getChildCount(); childId++) {
			View v = vg.getChildAt(childId);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are
			// negative, are kept. The compound assignment truncates to int: 101 * 0.5 gives 50.
			if (lp.width > 0)
				lp.width *= xScale;
			if (lp.height > 0)
				lp.height *= yScale;
			// Absolute x and y positions are scaled on the same axes as sizes.
			if (lp instanceof AbsoluteLayout.LayoutParams) {
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)lp;
				alp.x *= xScale;
				alp.y *= yScale;
			}
			if (v instanceof TextView) {
				TextView tv = (TextView)v;
				// Text size is read in pixels and scaled by yScale alone: 20 px at yScale 0.9
				// becomes 18 px.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * yScale);
			}
			else if (v instanceof Button) {
				Button bt = (Button)v;
				bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, bt.getTextSize() * yScale);
			}
			// Nested groups are scaled with the same factors, so every descendant is reached.
			if (v instanceof ViewGroup)
				scaleLayout((ViewGroup)v, xScale, yScale);
		}
	}
}
