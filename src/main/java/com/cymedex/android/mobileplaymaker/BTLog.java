package com.cymedex.android.mobileplaymaker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * App log. Every line goes to android.util.Log and to a bounded in-memory text log (written to
 * mp_log.txt in debug mode). Lines logged with the leading flag set to true are debug traces and
 * are also shown on the debug HUD text view, if one is set.
 * Safe to call from any thread; the text view is only touched on the main thread.
 */
public class BTLog
{
	private static final int MAX_LOG_LINES = 1000;
	private static final int MAX_TEXT_VIEW_LINES = 40;

	private static final ArrayDeque<String> logLines = new ArrayDeque<String>();
	private static final ArrayDeque<String> textViewLines = new ArrayDeque<String>();
	private static TextView textView = null;

	public static void v(boolean showInDebugView, String tag, String msg)
	{
		msg = String.valueOf(msg);
		Log.v(tag, msg);
		addLine("V", showInDebugView, tag, msg);
	}

	public static void i(boolean showInDebugView, String tag, String msg)
	{
		msg = String.valueOf(msg);
		Log.i(tag, msg);
		addLine("I", showInDebugView, tag, msg);
	}

	public static void e(boolean showInDebugView, String tag, String msg)
	{
		msg = String.valueOf(msg);
		Log.e(tag, msg);
		addLine("E", showInDebugView, tag, msg);
	}

	// the debug HUD text view; null turns the mirroring off
	public static void setTextView(TextView view)
	{
		final String text;
		synchronized (BTLog.class)
		{
			textView = view;
			text = joinLines(textViewLines);
		}
		updateTextView(view, text);
	}

	// the in-memory log, oldest line first
	public static String getLogText()
	{
		synchronized (BTLog.class)
		{
			return joinLines(logLines);
		}
	}

	private static void addLine(String level, boolean showInDebugView, String tag, String msg)
	{
		String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
		String line = time + " " + level + "/" + tag + ": " + msg;
		TextView view;
		String text = null;
		synchronized (BTLog.class)
		{
			logLines.addLast(line);
			if (logLines.size() > MAX_LOG_LINES)
			{
				logLines.removeFirst();
			}
			view = textView;
			if (showInDebugView)
			{
				textViewLines.addLast(line);
				if (textViewLines.size() > MAX_TEXT_VIEW_LINES)
				{
					textViewLines.removeFirst();
				}
				// the HUD text is built only while there is a view to show it
				if (view != null)
				{
					text = joinLines(textViewLines);
				}
			}
		}
		if (text != null)
		{
			updateTextView(view, text);
		}
	}

	private static void updateTextView(final TextView view, final String text)
	{
		if (view == null)
		{
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// skip if the view was replaced or cleared meanwhile
				synchronized (BTLog.class)
				{
					if (textView != view)
					{
						return;
					}
				}
				view.setText(text);
			}
		});
	}

	private static String joinLines(ArrayDeque<String> lines)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = lines.iterator();
		while (it.hasNext())
		{
			sb.append(it.next()).append('\n');
		}
		return sb.toString();
	}
}
