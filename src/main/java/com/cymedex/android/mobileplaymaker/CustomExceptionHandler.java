package com.cymedex.android.mobileplaymaker;

import android.content.Context;

import com.cymedex.android.mobileplaymaker.Utils.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Default uncaught exception handler: writes the stack trace to a file on external storage, then
 * hands the exception on to the handler that was the default before this one was created.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "CustomExceptionHandler";
	private static final String STACKTRACE_FILENAME = "mp_stacktrace.txt";

	private final Thread.UncaughtExceptionHandler previousHandler;
	private final String packageName;

	public CustomExceptionHandler(Context context)
	{
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.packageName = context.getPackageName();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(packageName + " crashed at " + new Date() + " on thread " + thread.getName());
			ex.printStackTrace(pw);
			pw.flush();
			String stacktrace = sw.toString();
			BTLog.e(false, TAG, stacktrace);
			Util.writeToFile(STACKTRACE_FILENAME, stacktrace);
		}
		catch (Throwable t)
		{
			// never let the recording stop the hand-over below
		}
		if (previousHandler != null)
		{
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
