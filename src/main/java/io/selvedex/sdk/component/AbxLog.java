/*
 * Routes SDK log messages to an optional observer and, only while the shared AppState QA flag is
 * set, to logcat under one tag. Each level method hands the level and message to the observer
 * first, so the observer receives messages even when logcat output is off. checkDebugAppInstalled
 * sets the QA flag from whether a fixed package is installed, so it must run before any logcat
 * output appears.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.core.AppState;

public class AbxLog
{
	/**
	 * Debug output keeps at most this many characters; a longer message loses its tail.
	 */
	public static final int MAX_LOG_LENGTH = 10000;

	private static IPairObserver<Integer, String> logObserver = null;

	private AbxLog() {}

	public static void setLogObserver(IPairObserver<Integer, String> observer)
	{
		logObserver = observer;
	}

	private static void dispatchToObserver(Integer level, String message)
	{
		// Reads the field once so the null check and the call use the same observer even if
		// setLogObserver runs in between.
		IPairObserver<Integer, String> observer = logObserver;
		if (observer != null) {
			observer.update(level, message);
		}
	}

	public static final String DEBUG_APP = "com.igaworks.adbrixrm.debug";

	private static boolean isDebugAppInstalled(Context context)
	{
		boolean flag = true;
		try {
			// Throws when the package is not installed, and the catch turns that into false.
			context.getPackageManager().getApplicationInfo(DEBUG_APP, 0);
		} catch (Exception ex) {
			flag = false;
		}

		return flag;
	}

	public static void checkDebugAppInstalled(Context context)
	{
		AppState.Instance.getInstance().qaMode.getAndSet(isDebugAppInstalled(context));
		if (AppState.Instance.getInstance().qaMode.get()) {
			d("QA MODE!", true);
		}
	}

	public static void v(String message, boolean IsDebugable)
	{
		dispatchToObserver(Log.VERBOSE, message);

		if (!AppState.Instance.getInstance().qaMode.get()) {
			return;
		}
	
		Log.v("abxrm", message);
	}

	public static void d(String message, boolean IsDebugable)
	{
		dispatchToObserver(Log.DEBUG, message);

		if (!AppState.Instance.getInstance().qaMode.get()) {
			return;
		}

		// Example: a 12,000-char message is cut to 10,000, then logged as lines of 4,000, 4,000
		// and 2,000 chars.
		while (true)
		{
			if (message.length() > MAX_LOG_LENGTH) //Too large string
				message = message.substring(0, MAX_LOG_LENGTH);

			if (message.length() > 4000) { //Divide it by 4000 chars
				Log.d("abxrm", message.substring(0, 4000));
				message = message.substring(4000);
			} else {
				Log.d("abxrm", message);
				break;
			}
		}
	}

	public static void i(String message, boolean IsDebugable)
	{
		dispatchToObserver(Log.INFO, message);

		if (!AppState.Instance.getInstance().qaMode.get()) {
			return;
		}

		Log.i("abxrm", message);
	}

	public static void w(String message, boolean IsDebugable)
	{
		dispatchToObserver(Log.WARN, message);

		if (!AppState.Instance.getInstance().qaMode.get()) {
			return;
		}

		Log.w("abxrm", message);
	}

	public static void e(String message, boolean IsDebugable)
	{
		dispatchToObserver(Log.ERROR, message);

		if (!AppState.Instance.getInstance().qaMode.get()) {
			return;
		}

		Log.e("abxrm", message);
	}
}
