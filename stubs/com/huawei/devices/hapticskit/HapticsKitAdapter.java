/*
 * Stand-in for the Huawei haptics kit's adapter (a device API): it holds parameters set through
 * it as "key=value" pairs separated by ";", and answers "unsupport" for a key it never had. The
 * device starts with a supported direction and grade 0.
 */
package com.huawei.devices.hapticskit;

import java.util.HashMap;
import java.util.Map;

public class HapticsKitAdapter
{
	private final Map<String, String> mParameters = new HashMap<>();

	HapticsKitAdapter(int type)
	{
		mParameters.put("haptic.direction.value", "1");
		mParameters.put("haptic.grade.value", "0");
	}

	public synchronized String getParameter(String key)
	{
		String value = mParameters.get(key);
		return value == null ? "unsupport" : value;
	}

	public synchronized void setParameter(String pairs)
	{
		for (String pair : pairs.split(";"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				mParameters.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}
}
