package com.wellevia.permission.open;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for one runtime permission. A permission already held is answered at once; otherwise the
 * system dialog is shown and the activity's onRequestPermissionsResult must be handed on to
 * {@link #onRequestPermissionsResult}, which answers every listener waiting for a permission in it.
 */
public class OnePermissionUtil
{
	public static final int REQUEST_CODE = 4001;

	private static final Map<String, OnePermissionListener> sPending = new HashMap<>();

	public static void requestPermission(Activity activity, String permission, OnePermissionListener listener)
	{
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
		{
			listener.onPermissionResult(permission, true);
			return;
		}
		synchronized (sPending)
		{
			sPending.put(permission, listener);
		}
		activity.requestPermissions(new String[] { permission }, REQUEST_CODE);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != REQUEST_CODE || permissions == null || grantResults == null)
		{
			return;
		}
		for (int i = 0; i < permissions.length && i < grantResults.length; i++)
		{
			OnePermissionListener listener;
			synchronized (sPending)
			{
				listener = sPending.remove(permissions[i]);
			}
			if (listener != null)
			{
				listener.onPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
			}
		}
	}
}
