/*
 * Sends POST requests for RequestCommon beans through a Volley RequestQueue that each instance
 * owns. post first stamps the bean with app, channel, platform and device fields via addParams. It
 * then wraps the bean in an encrypted NetRequest, which hands the parsed respType result to the
 * success listener or the failure to the error listener. stopAll stops the queue's dispatchers.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.content.Context;

import com.brimemex.android.volley.Request;
import com.brimemex.android.volley.RequestQueue;
import com.brimemex.android.volley.Response;
import com.brimemex.android.volley.toolbox.HttpStack;
import com.brimemex.android.volley.toolbox.HurlStack;
import com.brimemex.android.volley.toolbox.Volley;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKDevFacade;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.wellevia.framework.base.device.DeviceUtils;

import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * 网络下载工具
 * 
 */
public class NetDownloader {
	
	/**网络请求日志TAG**/
	private static final String TAG = "Request";

	private Context mContext;
	
	private RequestQueue mRequestQueue;
	
	public NetDownloader(Context context) {
		// Keeps the application context, so the long-lived queue does not hold on to an activity.
		mContext = context.getApplicationContext();
		// HurlStack with no URL rewriter and the platform's default SSL socket factory.
		HttpStack stack = new HurlStack(null, 
				(SSLSocketFactory) SSLSocketFactory.getDefault());
		mRequestQueue = Volley.newRequestQueue(mContext, stack);
	}

	/**
	 * 提交http请求
	 * 
	 * @param url	请求的url
	 * @param req	请求数据
	 * @param respType	返回类别
	 * @param listener	成功回调函数
	 * @param errorListener	失败回调函数
	 */
	public <T> void post(String url, RequestCommon req, Class<T> respType,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		LogUtil.d(TAG, "POST: " + url);

		// Mutates req in place, and the same bean object is then used as the request body.
		addParams(req);
		
		NetRequest<T> request = new NetRequest.Builder<T>()
				.setMethod(Request.Method.POST)
				.setUrl(url)
				.setEncrypt(true)
				.setReqeustBody(req)
				.setReqeustBodyType(req.getClass())
				.setSuccessListener(listener)
				.setErrorListener(errorListener)
				.setTypeToken(respType)
				.create();

		mRequestQueue.add(request);
	}
	
	/**
	 * 填充公共请求参数及设备信息
	 */
	private RequestCommon addParams(RequestCommon bean){
		bean.setAppId(OneSDKDevFacade.INSTANCE.getAppId());
		bean.setChannelId(OneSDKDevFacade.INSTANCE.getChannelId());
		// addParams sets platform id to 1 for every request.
		bean.setPlatformId(1);
		HashMap<String, String> map = new HashMap<>(1);
		map.put("deviceId", DeviceUtils.getDeviceUUID(mContext));
		map.put("deviceModel", LibDeviceUtil.getModel());
		map.put("deviceType", LibDeviceUtil.getDeviceTpe());
		map.put("deviceSys", LibDeviceUtil.getSystemVersion());
		// Joined as name-code, e.g. version name "2.1.0" with code 5 gives "2.1.0-5".
		map.put("appVersion", DeviceUtil.getVersionName(mContext)+"-"+DeviceUtil.getVersionCode(mContext));
		map.put("packageName", mContext.getPackageName());
		map.put("sdkVersion", "");
		// ndid carries the same device UUID value as deviceId.
		map.put("ndid", DeviceUtils.getDeviceUUID(mContext));
		map.put("udid", DeviceUtils.getDfgaUdid(mContext));
		map.put("adm", LibDeviceUtil.getDeviceId(mContext));
		map.put("imei", LibDeviceUtil.getImei(mContext));
		map.put("idfa", DeviceUtils.getMiitOAID(mContext));
		bean.setDevice(map);
		return bean;
	}
	
	public void stopAll(){
		mRequestQueue.stop();
	}
}
