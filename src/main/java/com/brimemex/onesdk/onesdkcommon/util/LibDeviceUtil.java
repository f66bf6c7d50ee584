/*
 * Static device facts for request bodies: model, manufacturer, OS release and ANDROID_ID, plus an
 * IMEI value that is always empty.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 请求中携带的设备信息
 */
public class LibDeviceUtil {

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * The value returned is the manufacturer string.
	 */
	public static String getDeviceTpe() {
		return Build.MANUFACTURER;
	}

	public static String getSystemVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null is turned into an empty string, so callers can put the value into a map or JSON
		// without a check.
		return id == null ? "" : id;
	}

	/**
	 * 普通应用无权读取 IMEI（Android 10 起），因此上报空串
	 */
	public static String getImei(Context context) {
		return "";
	}
}
