/*
 * Stand-in for the Huawei haptics kit (a device API, not rebuilt here): initialize hands out an
 * adapter that holds the device's haptics parameters.
 */
package com.huawei.devices.hapticskit;

import android.content.Context;

public class HapticsKit
{
	private final Context mContext;

	public HapticsKit(Context context)
	{
		mContext = context;
	}

	public HapticsKitAdapter initialize(int type)
	{
		return new HapticsKitAdapter(type);
	}
}
