/*
 * The device's part for the start and the tests: Robolectric's ActivityManager answers no
 * per-process memory, so this shadow reports this JVM's heap as the process's memory (in KB),
 * as a device would report the game's.
 */
package com.brimemex.onesdk.demo;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager
{
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		Runtime runtime = Runtime.getRuntime();
		for (int i = 0; i < pids.length; i++)
		{
			infos[i] = new Debug.MemoryInfo();
			infos[i].dalvikPrivateDirty = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
			infos[i].dalvikSharedDirty = (int) (runtime.freeMemory() / 1024);
			infos[i].dalvikPss = (int) (runtime.totalMemory() / 1024);
		}
		return infos;
	}
}
