package com.brimemex.onesdk.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera app write the file PhoneCamera asked for: content://PACKAGE.camera/ABSOLUTE_PATH
 * opens that file. The provider is not exported; the camera gets the one URI granted with its
 * intent (a file:// URI may not leave the app on Android 7 and later).
 */
public class CameraFileProvider extends ContentProvider
{
	public static Uri uriFor(Context context, File file)
	{
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".camera")
				.path(file.getAbsolutePath()).build();
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
