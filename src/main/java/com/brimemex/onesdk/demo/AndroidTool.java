package com.brimemex.onesdk.demo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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

	/** Everything left in the stream, which is then closed. */
	static byte[] readAll(InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	public static boolean IsVivo()
	{
		return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
	}
}
