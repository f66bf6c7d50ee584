/*
 * Client of the vivo game-boost (VGB) channel: one shared instance. The shell inits it with a
 * context on vivo phones, the vivo channel inits it at SDK init; start opens a session, send
 * passes a game state string while a session is open, stop ends the session and close releases
 * everything.
 */
package com.brimemex.onesdk.demo;

import android.content.Context;
import android.util.Log;

public class VGBClient
{
	private static final String TAG = "VGBClient";
	private static final VGBClient INSTANCE = new VGBClient();

	private Context mContext;
	private boolean mInited;
	private boolean mStarted;

	public static VGBClient getInstance()
	{
		return INSTANCE;
	}

	public synchronized void init(Context context)
	{
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		init();
	}

	public synchronized void init()
	{
		mInited = true;
		Log.i(TAG, "init " + (mContext != null ? mContext.getPackageName() : "no context"));
	}

	public synchronized void start()
	{
		if (!mInited)
		{
			Log.w(TAG, "start before init");
			return;
		}
		mStarted = true;
		Log.i(TAG, "start");
	}

	public synchronized void send(String str)
	{
		if (!mStarted)
		{
			Log.w(TAG, "send without session: " + str);
			return;
		}
		Log.i(TAG, "send " + str);
	}

	public synchronized void stop()
	{
		mStarted = false;
		Log.i(TAG, "stop");
	}

	public synchronized void close()
	{
		mStarted = false;
		mInited = false;
		mContext = null;
	}
}
