/*
 * A dialog that records a video with the back camera into DIR/NAME: a preview surface and a
 * Record/Stop button. When a recording stops, Unity's OneSDKListener hears
 * "record_video:result=success,path=…"; a recorder that fails to start answers result=fail.
 */
package com.brimemex.onesdk.demo;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

public class RecordVideoDialog extends Dialog
{
	private final MainActivity mActivity;
	private final File mFile;
	private final SurfaceView mPreview;
	private final Button mButton;
	private final LinearLayout mLayout;
	/**
	 * This is non-null exactly while recording; the button and dismiss use it to choose between
	 * start and stop.
	 */
	private MediaRecorder mRecorder;

	public RecordVideoDialog(Context context, String dir, String fileName, MainActivity activity)
	{
		super(context);
		mActivity = activity;
		mFile = new File(dir, fileName);
		LinearLayout layout = mLayout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new SurfaceView(context);
		// Height 0 with weight 1 lets the preview take all the space above the button.
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		mButton = new Button(context);
		mButton.setText(R.string.record_start);
		mButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mRecorder == null)
				{
					start();
				}
				else
				{
					stop();
				}
			}
		});
		layout.addView(mButton);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
	}

	private void start()
	{
		MediaRecorder recorder = new MediaRecorder();
		try
		{
			// The setters follow MediaRecorder's required order: sources, output format, encoders,
			// file and preview, then prepare and start. Setting them out of order throws.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
			recorder.setOutputFile(mFile.getPath());
			recorder.setPreviewDisplay(mPreview.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
		}
		catch (Exception e)
		{
			// A recorder that fails is released and never stored, so the button stays on Record.
			recorder.release();
			answer("fail,error=" + e);
			return;
		}
		mRecorder = recorder;
		mButton.setText(R.string.record_stop);
	}

	private void stop()
	{
		try
		{
			// stop() throws when no valid data was recorded, for example when stopping right after
			// start; that is answered as fail, and the recorder is released either way.
			mRecorder.stop();
			answer("success,path=" + mFile.getPath());
		}
		catch (RuntimeException e)
		{
			answer("fail,error=" + e);
		}
		mRecorder.release();
		mRecorder = null;
		mButton.setText(R.string.record_start);
	}

	private void answer(String result)
	{
		mActivity.UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "record_video:result=" + result);
	}

	@Override
	public void dismiss()
	{
		// Dismissing while recording stops the recording and reports first, so Unity always hears
		// how a recording ended.
		if (mRecorder != null)
		{
			stop();
		}
		super.dismiss();
	}
}
