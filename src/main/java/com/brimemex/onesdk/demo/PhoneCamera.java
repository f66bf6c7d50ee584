/*
 * Photos and videos through the system camera app. Each capture asks for the camera permission
 * first when it is not held, then starts the camera with the target file; the answer goes to the
 * GameObject and method that Unity named, as "result=…,path=…,thumb=…,info=…".
 */
package com.brimemex.onesdk.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class PhoneCamera
{
	/**
	 * MainActivity must route these codes here; both handlers ignore every other request code.
	 */
	public static final int REQUEST_PHOTO = 3001;
	public static final int REQUEST_VIDEO = 3002;
	public static final int REQUEST_CAMERA_PERMISSION = 3003;

	private final MainActivity mActivity;
	/** The capture waiting for the permission or for the camera app. */
	private Capture mPending;

	/**
	 * Holds everything one capture needs from the request to the answer: the target file,
	 * thumbnail size, video settings and Unity's reply target.
	 */
	private static class Capture
	{
		boolean video;
		File file;
		boolean thumb;
		/**
		 * width and height are set only for photos, and quality and limit only for videos; the
		 * rest stay 0.
		 */
		int width, height, quality, limit;
		String gameObject, method, info;
	}

	public PhoneCamera(MainActivity activity)
	{
		mActivity = activity;
	}

	public void TakePicture(String Path, String Filename, boolean thumb, int width, int heigh, String GameObjName, String MethodName, String Info)
	{
		Capture c = capture(Path, Filename, thumb, GameObjName, MethodName, Info);
		c.width = width;
		c.height = heigh;
		start(c);
	}

	public void TakeVideo(String Path, String FileName, boolean thumb, String GameObjName, String MethodName, String Info, int Q, int width, int Limit)
	{
		Capture c = capture(Path, FileName, thumb, GameObjName, MethodName, Info);
		c.video = true;
		// Q goes to EXTRA_VIDEO_QUALITY and Limit to EXTRA_DURATION_LIMIT, which is in seconds.
		c.quality = Q;
		c.limit = Limit;
		start(c);
	}

	private static Capture capture(String path, String name, boolean thumb, String gameObject, String method, String info)
	{
		Capture c = new Capture();
		c.file = new File(path, name);
		c.thumb = thumb;
		c.gameObject = gameObject;
		c.method = method;
		c.info = info;
		return c;
	}

	private void start(Capture c)
	{
		// A new capture replaces any pending one, and the older one is never answered.
		mPending = c;
		// Without the permission, the capture waits in mPending, and onRequestPermissionsResult
		// calls start again once it is granted.
		if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			mActivity.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			return;
		}
		// The parent directories are created so the camera app can write the target file.
		c.file.getParentFile().mkdirs();
		Intent intent = new Intent(c.video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		// The content URI from CameraFileProvider, together with the grant flags, lets the camera
		// app write this one file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileProvider.uriFor(mActivity, c.file));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (c.video)
		{
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, c.quality);
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, c.limit);
		}
		mActivity.startActivityForResult(intent, c.video ? REQUEST_VIDEO : REQUEST_PHOTO);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != REQUEST_CAMERA_PERMISSION || mPending == null)
		{
			return;
		}
		// Only the first grant result is checked, because only CAMERA was requested.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			start(mPending);
		}
		else
		{
			answer("denied", "");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((requestCode != REQUEST_PHOTO && requestCode != REQUEST_VIDEO) || mPending == null)
		{
			return;
		}
		// A non-OK result and a missing file both answer cancel.
		if (resultCode != Activity.RESULT_OK || !mPending.file.isFile())
		{
			answer("cancel", "");
			return;
		}
		// thumb is "" when it was not asked for or could not be made; success still carries the
		// file path.
		answer("success", !mPending.thumb ? "" : mPending.video ? videoThumbnail(mPending.file) : thumbnail(mPending));
	}

	/** The photo scaled down to fit width x height, saved beside it as thumb_NAME; "" when it can't be read. */
	private static String thumbnail(Capture c)
	{
		Bitmap photo = BitmapFactory.decodeFile(c.file.getPath());
		if (photo == null || c.width <= 0 || c.height <= 0)
		{
			return "";
		}
		// The scale is capped at 1 so small photos are not enlarged; for example, 4000x3000 into
		// 400x400 gives min(0.1, 0.133) = 0.1 and a 400x300 thumbnail.
		float scale = Math.min(1f, Math.min(c.width / (float) photo.getWidth(), c.height / (float) photo.getHeight()));
		// Math.max(1, …) keeps each side at least one pixel for very thin photos.
		Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
				Math.max(1, Math.round(photo.getHeight() * scale)), true);
		return save(small, new File(c.file.getParentFile(), "thumb_" + c.file.getName()));
	}

	/** A frame of the video saved beside it as thumb_NAME.jpg; "" when it can't be read. */
	private static String videoThumbnail(File video)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame;
		try
		{
			try
			{
				retriever.setDataSource(video.getPath());
				// Time 0 asks for the frame at the start of the video; the retriever is released
				// whether or not this succeeds.
				frame = retriever.getFrameAtTime(0);
			}
			finally
			{
				retriever.release();
			}
		}
		catch (Exception e)
		{
			return "";
		}
		return frame == null ? "" : save(frame, new File(video.getParentFile(), "thumb_" + video.getName() + ".jpg"));
	}

	private static String save(Bitmap picture, File thumb)
	{
		try (FileOutputStream out = new FileOutputStream(thumb))
		{
			// Both kinds of thumbnail are saved as JPEG at quality 85; a photo thumbnail keeps the
			// original file name, extension included.
			picture.compress(Bitmap.CompressFormat.JPEG, 85, out);
			return thumb.getPath();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private void answer(String result, String thumb)
	{
		// mPending is cleared before sending, so each capture is answered once and later results
		// for it are ignored.
		Capture c = mPending;
		mPending = null;
		// path is filled only on success, while info is always echoed back to Unity.
		mActivity.UnitySendMessage(c.gameObject, c.method, "result=" + result + ",path=" + (result.equals("success") ? c.file.getPath() : "")
				+ ",thumb=" + thumb + ",info=" + c.info);
	}
}
