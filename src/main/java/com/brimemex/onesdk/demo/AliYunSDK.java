/*
 * Uploads files to the cloud object storage (OSS-style): a PUT of the file to
 * ENDPOINT/BUCKET/OBJECTKEY, signed with the temporary key Unity hands in
 * (Authorization: OSS keyId:Base64(HMAC-SHA1(secret, stringToSign))). Each upload runs on its own
 * thread and answers OneSDKListener.SDKCallbackUnity with "aliyun_upload:result=…".
 */
package com.brimemex.onesdk.demo;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AliYunSDK
{
	private static final String CONTENT_TYPE = "application/octet-stream";

	private final MainActivity mActivity;
	private String mEndpoint;
	private String mKeyId;
	private String mKeySecret;
	private String mSecurityToken;
	/** The bucket of the last UpLoadFileBucket, used by UploadFile. */
	private String mBucket = "";

	public AliYunSDK(MainActivity activity)
	{
		mActivity = activity;
	}

	public void InitAliYunByData(String EndpointStr, String keyIdStr, String keySecretStr, String securityTokenStr)
	{
		mEndpoint = EndpointStr.endsWith("/") ? EndpointStr.substring(0, EndpointStr.length() - 1) : EndpointStr;
		mKeyId = keyIdStr;
		mKeySecret = keySecretStr;
		mSecurityToken = securityTokenStr;
	}

	public void UpLoadFileBucket(String bucketNameStr, String objectKeyStr, String uploadFilePathStr)
	{
		mBucket = bucketNameStr;
		UploadFile(objectKeyStr, uploadFilePathStr);
	}

	public void UploadFile(final String objectKeyStr, final String uploadFilePathStr)
	{
		// The bucket is copied before the thread starts, so a later UpLoadFileBucket cannot change
		// this upload; the keys and token, however, are read on the worker when it signs.
		final String bucket = mBucket;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String error = upload(bucket, objectKeyStr, new File(uploadFilePathStr));
				// The message is sent from the worker thread, with bucket and objectKey echoed
				// back so Unity can match replies when several uploads overlap.
				mActivity.UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "aliyun_upload:result="
						+ (error == null ? "success" : "fail,error=" + error) + ",bucket=" + bucket + ",objectKey=" + objectKeyStr);
			}
		}, "aliyun-upload").start();
	}

	/** null when stored, else what went wrong. */
	private String upload(String bucket, String objectKey, File file)
	{
		if (mEndpoint == null)
		{
			return "not init";
		}
		// These checks come before any file read or network work, so Unity gets a clear reason
		// with no request sent.
		if (bucket.isEmpty() || objectKey.isEmpty())
		{
			return "no bucket or object key";
		}
		HttpURLConnection connection = null;
		try
		{
			// The whole file is read into memory, because Content-MD5 and the fixed length both
			// need the complete body before sending.
			byte[] body = AndroidTool.readAll(new FileInputStream(file));
			String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body), Base64.NO_WRAP);
			// This is an RFC 1123 date in GMT with the US locale; the same string goes into both
			// the Date header and the signature, and any difference fails the check.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String date = format.format(new Date());
			String resource = "/" + bucket + "/" + objectKey;
			// The lines to sign, in order, are: verb, Content-MD5, Content-Type, Date, the single
			// x-oss header, then /bucket/key. Each must match a header sent below exactly.
			String toSign = "PUT\n" + md5 + "\n" + CONTENT_TYPE + "\n" + date + "\n"
					+ "x-oss-security-token:" + mSecurityToken + "\n" + resource;
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(mKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

			connection = (HttpURLConnection) new URL(mEndpoint + resource).openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", CONTENT_TYPE);
			connection.setRequestProperty("Content-MD5", md5);
			connection.setRequestProperty("Date", date);
			connection.setRequestProperty("x-oss-security-token", mSecurityToken);
			connection.setRequestProperty("Authorization", "OSS " + mKeyId + ":" + signature);
			// Fixed-length streaming sends body.length as Content-Length without buffering the
			// body again.
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}
			int code = connection.getResponseCode();
			// Only 200 counts as stored; any other status returns "http CODE", followed by the
			// trimmed error body when there is one.
			if (code == 200)
			{
				return null;
			}
			InputStream err = connection.getErrorStream();
			return "http " + code + (err == null ? "" : " " + new String(AndroidTool.readAll(err), StandardCharsets.UTF_8).trim());
		}
		catch (Exception e)
		{
			// Any exception, including a missing file, becomes the error text through toString().
			return e.toString();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
