package com.brimemex.onesdk.demo;

import android.app.Activity;
import android.view.WindowManager;

/**
 * The game window's brightness. A normal change lasts until the window comes back to the front;
 * a forced one is kept and applied again each time (onResume), until BrightnessRecover hands
 * brightness back to the system setting.
 */
public class BrightManager
{
	private final Activity mActivity;
	/** The forced value, or BRIGHTNESS_OVERRIDE_NONE (-1) for the system setting. */
	private float mKept = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

	public BrightManager(Activity activity)
	{
		mActivity = activity;
	}

	private void apply(float value)
	{
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.screenBrightness = value;
		mActivity.getWindow().setAttributes(lp);
	}

	/** value from 0 (darkest) to 1 (brightest); anything outside is clamped. */
	public void BrightnessSetValue(float value, boolean force)
	{
		float clamped = Math.max(0f, Math.min(1f, value));
		if (force)
		{
			mKept = clamped;
		}
		apply(clamped);
	}

	public void BrightnessRecover()
	{
		mKept = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		apply(mKept);
	}

	public void onResume()
	{
		apply(mKept);
	}
}
