package com.wellevia.permission.open;

/**
 * The answer to one permission request: granted or refused.
 */
public interface OnePermissionListener
{
	void onPermissionResult(String permission, boolean granted);
}
