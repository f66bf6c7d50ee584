/*
 * Reads the host app's version name, version code, package name and display label from
 * PackageManager. The first three are cached in static fields whose starting values also mark them
 * as not yet loaded. Each of those getters queries only while its field still holds that marker.
 * On any lookup failure it logs the exception and returns the marker unchanged.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class DeviceUtil {

	/**
	 * Placeholder package name. getAppName keeps querying until a non-empty package name replaces
	 * it.
	 */
	private static String sAppName = "com.brimemex.onesdk";
	//版本名称
	private static String sVersionName = "";
	//版本Code
	private static int sVersionCode = 1;

	public static String getVersionName(Context context) {
		// An empty cache triggers a lookup. A null versionName is stored as "", so an app without
		// a version name is queried again on every call.
		if (TextUtils.isEmpty(sVersionName)) {
			PackageManager pManager = context.getPackageManager();
			PackageInfo packageInfo;
			try {
				packageInfo = pManager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				if (packageInfo.versionName == null) {
					sVersionName = "";
				} else {
					sVersionName = packageInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sVersionName;
	}

	public static int getVersionCode(Context context) {
		// 1 serves as the unloaded marker, so an app whose real version code is 1 is looked up
		// again on each call.
		if (sVersionCode == 1) {
			PackageManager pManager = context.getPackageManager();
			PackageInfo packageInfo;
			try {
				packageInfo = pManager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				sVersionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sVersionCode;
	}

	public static String getAppName(Context context) {
		if ("com.brimemex.onesdk".equals(sAppName)) {
			String name = "com.brimemex.onesdk";
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo pinfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				name = pinfo.packageName;
				if (!TextUtils.isEmpty(name)) {
					sAppName = name;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sAppName;
	}

	/**
	 * 获取应用程序名称
	 */
	public static String getApplicationName(Context context) {
		// Not cached. A failed lookup or a missing label yields "" rather than null.
		String name = null;
		try
		{
		    PackageManager packageManager = context.getPackageManager();
		    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		    name = packageManager.getApplicationLabel(applicationInfo).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (name == null) {
		    name = "";
		}
		return name;
	}
}
