/*
 * A dialog holding one WebView: the shell's in-game web page. A page's file input opens the
 * system picker, whose answer comes back through MainActivity's onActivityResult.
 */
package com.brimemex.onesdk.demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * A Dialog rather than an Activity, so it never receives activity results itself; the host
 * activity has to hand them to onActivityResult here for a page's file input to finish.
 */
public class WebViewActivity extends Dialog
{
	public static final int REQUEST_FILE_CHOOSER = 5001;

	private WebView mWebView;
	/**
	 * The pending file-chooser answer; set when the page asks and cleared once answered, so each
	 * request gets exactly one reply.
	 */
	private ValueCallback<Uri[]> mFileCallback;

	public WebViewActivity(Context context)
	{
		super(context);
	}

	/**
	 * Call before show(): onCreate installs mWebView as the content view. The context must be an
	 * Activity, because the file chooser is started through it.
	 */
	public void setData(final Context context, String url)
	{
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params)
			{
				mFileCallback = callback;
				((Activity) context).startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
				// Returning true tells WebView that mFileCallback will be answered later.
				return true;
			}
		});
		mWebView.loadUrl(url);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(mWebView);
	}

	/** Calls window.NAME(id, str) in the page; both arguments go in as JSON strings. */
	public void callJs(String name, String id, String str)
	{
		if (mWebView != null)
		{
			// JSONObject.quote escapes quotes and backslashes, so any id and str become valid JS
			// string literals; name is inserted as is. Example: name "onPay", id "1", str "ok"
			// runs javascript:onPay("1","ok").
			mWebView.evaluateJavascript("javascript:" + name + "(" + JSONObject.quote(id) + "," + JSONObject.quote(str) + ")", null);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, or results with no pending chooser, are ignored.
		if (requestCode != REQUEST_FILE_CHOOSER || mFileCallback == null)
		{
			return;
		}
		// parseResult gives null on cancel, which still releases the page's file input.
		mFileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		mFileCallback = null;
	}

	@Override
	public void dismiss()
	{
		if (mWebView != null)
		{
			// The WebView is destroyed on dismiss, so this dialog needs setData again before it
			// can be reused.
			mWebView.destroy();
		}
		super.dismiss();
	}
}
