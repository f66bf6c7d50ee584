package com.brimemex.onesdk.demo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Whether the screen has a notch (a display cutout) that the game must keep its interface out of.
 */
public class NotchScreenTool
{
	public static boolean isNotch(Context context)
	{
		if (Build.VERSION.SDK_INT < 28 || !(context instanceof Activity))
		{
			return false;
		}
		View decor = ((Activity) context).getWindow().getDecorView();
		WindowInsets insets = decor.getRootWindowInsets();
		return insets != null && insets.getDisplayCutout() != null
				&& !insets.getDisplayCutout().getBoundingRects().isEmpty();
	}
}
