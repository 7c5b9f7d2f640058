package com.cymedex.android.mobileplaymaker.Utils;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.BTLog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Util
{
	private static final String TAG = "Util";
	
	// convert strings to lowercase and replace hyphens and spaces with underscores so they can be appropriately used as filenames
	public static final String androidizeFilename(String s)
	{
		return s.toLowerCase().replace("-", "_").replace(" ", "_");
	}
	// find all the views of a given kind within another view
	public static final void findViewsOfKind(View view, Class<?> theClass, List<View> target)
	{
		// check the class
		if (view.getClass() == theClass)
		{
			target.add(view);
	    }
		// check the subviews
		try
		{
			ViewGroup vg = (ViewGroup) view;
			if (vg != null)
			{
				for (int i=0; i<vg.getChildCount(); i++)
				{
					View child = vg.getChildAt(i);
					findViewsOfKind(child, theClass, target);
				}
			}
		}
		catch (Exception ex)
		{
			// NOOP - the view isn't a ViewGroup type
		}
	}
	// build a list of all the subviews of a given view
	public static final List<View> buildListofSubviewsOfView(View view, Class<?> theClass)
	{
		List<View> subviewList = new ArrayList<View>();
		findViewsOfKind(view, theClass, subviewList);
		return subviewList;
	}
	// find the parent view of the label showing the given text
	public static final ViewGroup findButtonParentInView(View view, String buttonTag)
	{
		// get all the labels
		List<View> buttonLabels = buildListofSubviewsOfView(view, TextView.class);
		// go through them
		for (View v : buttonLabels)
		{
			TextView l = (TextView) v;
			if (l.getText().equals(buttonTag))
			{
				return (ViewGroup) l.getParent();
			}
		}
		return null;
	}
	// recursively scale the positions and dimensions of the views in a hierarchy
	// by the appropriate amounts to account for scaling the display
	public static final void scaleViewHierarchy(View v, float xScale, float yScale, float wScale, float hScale)
	{
		int l = (int) (((float) v.getLeft() * xScale) + 0.5f);
		int t = (int) (((float) v.getTop() * yScale) + 0.5f);
		int w = (int) (((float) v.getWidth() * wScale) + 0.5f);
		int h = (int) (((float) v.getHeight() * hScale) + 0.5f);
		v.layout(l, t, l+w, t+h);
		// check for views in the subviews
		try
		{
			ViewGroup vg = (ViewGroup) v;
			if (vg != null)
			{
				for (int i=0; i<vg.getChildCount(); i++)
				{
					View child = vg.getChildAt(i);
					scaleViewHierarchy(child, xScale, yScale, wScale, hScale);
				}
			}
		}
		catch (Exception ex)
		{
			// NOOP - the view isn't a ViewGroup type
		}
	}
	// dump a view hierarchy, displaying dimensions
	public static final void dumpViewHierarchy(View v, String indent)
	{
		int l = v.getLeft();
		int t = v.getTop();
		int w = v.getWidth();
		int h = v.getHeight();
		BTLog.v(true, "Util", indent + v.getClass() + ": (" + l + ", " + t + ", " + w + ", " + h + ")");
		// check for views in the subviews
		try
		{
			ViewGroup vg = (ViewGroup) v;
			if (vg != null)
			{
				for (int i=0; i<vg.getChildCount(); i++)
				{
					View child = vg.getChildAt(i);
					Util.dumpViewHierarchy(child, indent+"\t");
				}
			}
		}
		catch (Exception ex)
		{
			// NOOP - the view isn't a ViewGroup type
		}
	}
	// remove the view from it's parent view entirely so that it can be re-used elsewhere if necessary
	public static final void removeViewFromParent(View v)
	{
		ViewGroup vg = (ViewGroup) v.getParent();
		if (vg != null)
		{
			vg.removeView(v);
		}
	}
	// get a string out of an input stream
	public static final String streamToString(InputStream in) throws IOException
	{
		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			for (int result = bis.read(); result != -1; result = bis.read()) {
				buf.write((byte) result);
			}
		}
		catch (IOException ex)
		{
			BTLog.e(true, "Util", ex.getMessage());
			throw ex;
		}
		return buf.toString();
	}
	// meters to miles conversion 
	public static final double metersToMiles(double meters)
	{
		return meters * 0.000621371192237334;
	}
	// lowercase hex MD5 digest of the UTF-8 bytes of a string
	public static final String md5(String s)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	// seconds since 1970-01-01 00:00:00 UTC
	public static final long secondsSince1970UTC()
	{
		return System.currentTimeMillis() / 1000L;
	}
	
	// write a string to a text file
	public static void writeToFile(String filename, String stacktrace) {
		
        //Find the directory for the SD Card using the API
        //*Don't* hardcode "/sdcard"
        File sdcard = Environment.getExternalStorageDirectory();
   
        //Get the text file
        File file = new File(sdcard,filename);
   
        //If file does not exists, then create it
        if(!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
            	BTLog.e(false, TAG, "exception in createNewFile() method: " + e.getMessage());
            }
        }
        //Write the string to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(stacktrace);
            writer.flush();
        }
        catch (Exception e) {
        	BTLog.e(false, TAG, e.getMessage());
        }
	}
}
