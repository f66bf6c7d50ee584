/*
 * The game's live-streaming calls against the live service (its address is the string
 * live_server_url). Each call posts JSON to <url><op> on its own thread and answers
 * OneSDKListener.SDKCallbackUnity with "live_<op>:code=…,msg=…,data=…".
 */
package com.brimemex.onesdk.demo;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LiveSDK
{
	private static final String TAG = "LiveSDK";

	private final MainActivity mActivity;
	/**
	 * The URL is read once at construction, and op is appended directly; for example, a URL ending
	 * in /live/ with op start gives /live/start, so the string must end with its own separator.
	 */
	private final String mUrl;
	private String mAccount = "";
	private boolean mDebug;
	private String mGameId = "";
	private String mNick = "";

	public LiveSDK(MainActivity activity)
	{
		mActivity = activity;
		mUrl = activity.getString(R.string.live_server_url);
	}

	public void SetAccountId(String account) { mAccount = account; }
	public void SetDebugMode(boolean b) { mDebug = b; }

	public void SetParams(String gameId, String nick)
	{
		mGameId = gameId;
		mNick = nick;
	}

	/**
	 * StartLive is StartLiveByRoomId with an empty room id.
	 */
	public void StartLive() { StartLiveByRoomId(""); }
	public void StartLiveByRoomId(String roomid) { call("start", "roomId", roomid); }
	public void StopLive() { call("stop"); }
	public void GetLiveRoomList() { call("rooms"); }
	public void LiveChat(String str) { call("chat", "text", str); }
	public void SendGift(String id) { call("gift", "giftId", id); }
	public void GetSchedule() { call("schedule"); }

	/** Posts {account, gameId, nick, key: value…}, as they are at the call, to op; the answer goes to Unity. */
	private void call(final String op, String... pairs)
	{
		final JSONObject body = new JSONObject();
		try
		{
			body.put("account", mAccount).put("gameId", mGameId).put("nick", mNick);
			// pairs are read as key, value, key, value; a trailing odd key is ignored, so
			// ("a","1","b") sends only a=1. A pair key can overwrite account, gameId or nick.
			for (int i = 0; i + 1 < pairs.length; i += 2)
			{
				body.put(pairs[i], pairs[i + 1]);
			}
		}
		catch (org.json.JSONException e)
		{
			// A JSON error is thrown on the caller's thread before any worker starts.
			throw new IllegalArgumentException(e);
		}
		// The body and the debug flag are captured now, so setters called later do not affect this
		// request.
		final boolean debug = mDebug;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String message;
				try
				{
					JSONObject answer = post(op, body.toString());
					// An answer without code reports -1, and data is added only when the answer
					// has it.
					message = "code=" + answer.optInt("code", -1) + ",msg=" + answer.optString("msg")
							+ (answer.has("data") ? ",data=" + answer.opt("data") : "");
				}
				catch (Exception e)
				{
					// Network and parse failures also answer code=-1, with the exception text as
					// msg.
					message = "code=-1,msg=" + e;
				}
				if (debug)
				{
					Log.d(TAG, op + " -> " + message);
				}
				mActivity.UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "live_" + op + ":" + message);
			}
		}, "live-" + op).start();
	}

	private JSONObject post(String op, String body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + op).openConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// An error status (400 and above) makes getInputStream throw, and call reports that as
			// code=-1.
			return new JSONObject(new String(AndroidTool.readAll(connection.getInputStream()), StandardCharsets.UTF_8));
		}
		finally
		{
			connection.disconnect();
		}
	}
}
