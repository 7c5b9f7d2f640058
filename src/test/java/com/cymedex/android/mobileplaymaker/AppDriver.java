package com.cymedex.android.mobileplaymaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.GameStates.GameStateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the launcher and the tests: starts the app as a phone would (the real
 * application from the manifest, the launcher activity), gives the device a location, runs the
 * main looper in step with real time (the app's network replies arrive on other threads), and
 * taps and reads the views on screen.
 */
public class AppDriver
{
	public ActivityController<MobilePlaymaker> controller;

	/** Philadelphia, near the stand-in's sites. */
	public static final double LATITUDE = 39.9526, LONGITUDE = -75.1652;

	public MobilePlaymaker start()
	{
		setLocation(LATITUDE, LONGITUDE);
		controller = Robolectric.buildActivity(MobilePlaymaker.class).setup();
		run(500);
		return controller.get();
	}

	/** Ends the activity as the system would when the app is left. */
	public void stop()
	{
		if (controller != null) {
			controller.pause().stop().destroy();
			run(200);
		}
	}

	public void pressBack()
	{
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(300);
	}

	public void pressMenu()
	{
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run(300);
	}

	public static void setLocation(double latitude, double longitude)
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/** Runs the main looper for about ms of real time, its clock moving with it. */
	public void run(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawFrame();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
	}

	private Canvas frame;

	/** Draws the window as the display would; view animations move on (and end) as they are drawn. */
	private void drawFrame()
	{
		if (controller == null || controller.get().isDestroyed()) return;
		View v = root();
		if (v.getWidth() == 0) return;
		if (frame == null) frame = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		try {
			// the frame's time, which the display's frame sets before it draws
			Object attachInfo = ReflectionHelpers.getField(v, "mAttachInfo");
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		} catch (RuntimeException e) {
			return;
		}
		v.draw(frame);
	}

	/** Runs until the condition holds or maxMs pass; returns the condition. */
	public boolean runUntil(BooleanSupplier condition, long maxMs)
	{
		long end = System.currentTimeMillis() + maxMs;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return true;
			run(50);
		}
		return condition.getAsBoolean();
	}

	public String state()
	{
		GameStateManager m = GameStateManager.sharedManager();
		return m.getCurrentGameState() == null ? "none" : m.getCurrentGameStateKey();
	}

	public boolean waitForState(String name, long maxMs)
	{
		boolean reached = runUntil(() -> name.equals(state()), maxMs);
		if (!reached) System.err.println("waited for " + name + ", on " + state() + ": " + texts());
		return reached;
	}

	public View root()
	{
		return controller.get().getWindow().getDecorView();
	}

	/** The shown view with this tag (the newest screen's, where several have it). */
	public View byTag(String tag)
	{
		List<View> found = new ArrayList<View>();
		collect(root(), tag, found);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private static void collect(View v, String tag, List<View> found)
	{
		if (!v.isShown()) return;
		if (tag.equals(v.getTag())) found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), tag, found);
	}

	/** A finger down and up on the view, as a tap on the screen gives it. */
	public void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		run(50);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		run(300);
	}

	public void tap(String tag)
	{
		View v = byTag(tag);
		if (v == null) throw new AssertionError("no view tagged " + tag + " on " + state() + ": " + texts());
		tap(v);
	}

	/** The shown windows' views: the screen's, then the newest dialog's. */
	private List<View> windows()
	{
		List<View> roots = new ArrayList<View>();
		roots.add(root());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
		return roots;
	}

	/** The shown view, on the screen or in the newest dialog, whose text (or, with hint, whose hint) is this. */
	public View byText(String text)
	{
		return byText(text, false);
	}

	private View byText(String text, boolean hint)
	{
		View found = null;
		for (View r : windows()) {
			View v = withText(r, text, hint);
			if (v != null) found = v;
		}
		return found;
	}

	private static View withText(View v, String text, boolean hint)
	{
		if (!v.isShown()) return null;
		CharSequence shown = !(v instanceof TextView) ? null : hint ? ((TextView) v).getHint() : ((TextView) v).getText();
		View found = shown != null && text.equals(shown.toString()) ? v : null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = withText(((ViewGroup) v).getChildAt(i), text, hint);
				// a key's label may lie over it: the key itself wins
				if (c != null && (found == null || c instanceof Button || !(found instanceof Button))) found = c;
			}
		return found;
	}

	/** Taps the screen where this text shows, as a finger does: the window's own hit-testing picks the view. */
	public void tapText(String text)
	{
		View v = byText(text);
		if (v == null) throw new AssertionError("no \"" + text + "\" on " + state() + ": " + texts());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View window = v.getRootView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		run(50);
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		run(300);
	}

	/** The field with this tag, or else the shown field with this hint (dialogs included); null if none. */
	public View field(String name)
	{
		View v = byTag(name);
		return v != null ? v : byText(name, true);
	}

	public void type(String field, String text)
	{
		View v = field(field);
		if (v == null) throw new AssertionError("no field " + field + " on " + state() + ": " + texts());
		type((TextView) v, text);
	}

	/** Clears the field, then types the text a key at a time, as a keyboard does. */
	public void type(TextView field, String text)
	{
		field.setText("");
		for (char c : text.toCharArray())
			field.append(String.valueOf(c));
		run(100);
	}

	/** The texts on screen, dialogs included. */
	public List<String> texts()
	{
		List<String> out = new ArrayList<String>();
		for (View r : windows()) texts(r, out);
		return out;
	}

	private static void texts(View v, List<String> out)
	{
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	public void screenshot(File file) throws Exception
	{
		View v = root();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
