package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service's client library, which cannot be had here: no data leaves
 * the device; each call is written to the log, so a run shows what the app would report.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private FlurryAgent()
	{
	}

	/**
	 * The apiKey is ignored in this stub, while the real agent uses it to tie the session to the
	 * app's account.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event)
	{
		Log.i(TAG, "event " + event);
	}

	public static void logEvent(String event, Map params)
	{
		Log.i(TAG, "event " + event + " " + params);
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "error " + errorId + " " + message + " " + errorClass);
	}
}
