/*
 * Sends one request to the OneSDK server. execute first checks for a connection, then posts the
 * body from getRequest to the URL through a NetDownloader that all tasks share. The parsed
 * response goes to onSucceed and a Volley error goes to onError. With no connection,
 * onNetworkError runs at once and nothing is sent. Subclasses supply the body and all three
 * handlers.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brimemex.android.volley.Response;
import com.brimemex.android.volley.VolleyError;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

/**
 * 一次 OneSDK 服务器请求：getRequest 给出请求体，经 NetDownloader 的队列发出，
 * 应答交给 onSucceed，失败交给 onError，无网络时交给 onNetworkError
 */
public abstract class BaseTask<T> {

	private static final String TAG = "BaseTask";

	/**
	 * One instance for the whole process, created lazily under the class lock; it keeps the
	 * context of the first caller.
	 */
	private static NetDownloader sNetDownloader;

	protected final Activity mActivity;
	private final String mUrl;
	/**
	 * Class the response body is parsed into, passed through to the downloader.
	 */
	private final Class<T> mRespType;
	/** 请求期间展示给玩家的提示；为 null 时不提示 */
	private final String mMessage;

	public BaseTask(Activity activity, String url, Class<T> respType, String message) {
		mActivity = activity;
		mUrl = url;
		mRespType = respType;
		mMessage = message;
	}

	public abstract RequestCommon getRequest();

	protected abstract void onSucceed(T result);

	protected abstract void onError(VolleyError result);

	protected abstract void onNetworkError(String msg);

	static synchronized NetDownloader getNetDownloader(Context context) {
		if (sNetDownloader == null) {
			sNetDownloader = new NetDownloader(context);
		}
		return sNetDownloader;
	}

	public void execute() {
		if (!isNetworkAvailable()) {
			onNetworkError("network unavailable");
			return;
		}
		if (mMessage != null) {
			// The message is only logged; nothing is shown to the player here.
			LogUtil.d(TAG, mMessage);
		}
		// getRequest is called once for each execute, at send time, so the body holds whatever was
		// set on it before execute.
		getNetDownloader(mActivity).post(mUrl, getRequest(), mRespType,
				new Response.Listener<T>() {
					@Override
					public void onResponse(T response) {
						onSucceed(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onError(error);
					}
				});
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active. The check looks for a
		// connection, not for whether the server can be reached.
		return info != null && info.isConnected();
	}
}
