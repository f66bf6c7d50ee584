package com.brimemex.onesdk.demo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Device facts the shell decides on: total RAM and the phone's maker.
 */
public class AndroidTool
{
	/** Total RAM in MB, as the system reports it. */
	public static float getTotalRamInt(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.totalMem / 1024f / 1024f;
	}

	public static boolean IsVivo()
	{
		return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
	}
}
