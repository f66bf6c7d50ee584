/*
 * The game's side of the OneSDK API. MainActivity builds it in Init and hands it the SDK calls
 * and every lifecycle, result, permission, intent and key callback. Answers go to Unity's
 * OneSDKListener.SDKCallbackUnity as "event:key=value,…" strings, like the shell's own messages.
 * Functions that only some channels have (QR scan, YYB, fatigue, share, activity SDK) go through
 * the channel's common function call, and the channel's answer is passed on as it comes.
 */
package com.brimemex.onesdk.demo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;
import com.brimemex.onesdk.onesdkcommon.util.LibDeviceUtil;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.wellevia.permission.open.OnePermissionUtil;

import java.util.HashMap;
import java.util.Map;

public class AliSDKAgent
{
	/**
	 * LISTENER and CALLBACK name the Unity GameObject and method that every send goes to;
	 * AliYunSDK, LiveSDK and RecordVideoDialog write the same pair out as literals, so renaming
	 * one side means changing those files too.
	 */
	private static final String LISTENER = "OneSDKListener";
	private static final String CALLBACK = "SDKCallbackUnity";

	private final MainActivity mActivity;
	/**
	 * One API instance is taken when the agent is built; every relay, account, pay and channel
	 * call below goes through it.
	 */
	private final OneSDKManagerAPI mApi = OneSDKManagerAPI.INSTANCE.getOneSDKAPI();
	/** The web page opened by ActivitySdkShowWMWebViewWithUrl or OpenComplianceOnWebView. */
	private WebViewActivity mWebDialog;
	/**
	 * Empty means no config. ActivitySdkShowWMWebViewWithUrl sends the config to the page only
	 * when it is non-empty, so ActivitySdkSetConfig("") acts the same as ActivitySdkClearConfig.
	 */
	private String mActivitySdkConfig = "";

	/**
	 * This one callback is shared by onKeyDown and Exit, so the back key and an explicit exit
	 * report to Unity in the same way.
	 */
	private final IOneSDKAPICallback.IExitCallback mExitCallback = new IOneSDKAPICallback.IExitCallback()
	{
		@Override
		public void onChannelHasExitView()
		{
			// Unity is told exit:result=confirm first, and then the activity is finished straight
			// away, without waiting for any reply from Unity.
			send("exit:result=confirm");
			mActivity.finish();
		}

		@Override
		public void onNoChannelExitView()
		{
			// The activity stays up here; game_view tells Unity to show the game's own exit view.
			send("exit:result=game_view");
		}
	};

	public AliSDKAgent(MainActivity activity)
	{
		mActivity = activity;
	}

	/**
	 * Callers build the whole event:key=value text themselves, and values are joined as they are;
	 * a comma or '=' inside a msg or token reaches Unity unchanged.
	 */
	private void send(String message)
	{
		mActivity.UnitySendMessage(LISTENER, CALLBACK, message);
	}

	/**
	 * Each role report gets its own completion callback carrying the label Unity sees; for
	 * example, submitted("login") answers submit_user_info:type=login when the SDK calls
	 * onComplete.
	 */
	private IOneSDKAPICallback.ICompleteCallback submitted(final String type)
	{
		return new IOneSDKAPICallback.ICompleteCallback()
		{
			@Override
			public void onComplete()
			{
				send("submit_user_info:type=" + type);
			}
		};
	}

	/** A channel function by name; the channel's answer goes to Unity. */
	private void common(final String function, OneSDKParam param)
	{
		// The function name is echoed back with the channel's code and msg, so Unity can match
		// answers; for example, ShowYYB answering code 0 and msg ok arrives as
		// common_function:name=ShowYYB,code=0,msg=ok.
		mApi.onesdkCommonCallFunction(function, param, new IOneSDKListener()
		{
			@Override
			public void onOneSDKListenerCallBack(int code, String msg)
			{
				send("common_function:name=" + function + ",code=" + code + ",msg=" + msg);
			}
		});
	}

	// ---------------- lifecycle relay ----------------

	public void onCreate(Bundle savedInstanceState)
	{
		// The logout callback registered here is the only place logout:result=success is sent;
		// Logout() itself sends nothing.
		mApi.onesdkInit(mActivity, new IOneSDKAPICallback.IInitCallback()
		{
			@Override
			public void onInitSucceed()
			{
				send("init:result=success");
			}

			@Override
			public void onInitFailed(int code, String msg)
			{
				send("init:result=fail,code=" + code + ",msg=" + msg);
			}
		}, new IOneSDKAPICallback.ILogoutCallback()
		{
			@Override
			public void onLogoutSucceed()
			{
				send("logout:result=success");
			}
		});
		// onesdkInit only starts init, and its result comes later through the callback, possibly
		// before Unity's scripts listen; UnityInitFinished exists to resend that state.
		mApi.onesdkOnCreate(savedInstanceState);
	}

	/**
	 * Each of these forwards its activity event unchanged, so MainActivity must call them from the
	 * matching Activity callbacks.
	 */
	public void onStart() { mApi.onesdkOnStart(); }
	public void onRestart() { mApi.onesdkOnRestart(); }
	public void onResume() { mApi.onesdkOnResume(); }
	public void onPause() { mApi.onesdkOnPause(); }
	public void onStop() { mApi.onesdkOnStop(); }
	public void onSaveInstanceState(Bundle outState) { mApi.onesdkOnSaveInstanceState(outState); }
	public void onRestoreInstanceState(Bundle savedInstanceState) { mApi.onesdkOnRestoreInstanceState(savedInstanceState); }
	public void onConfigurationChanged(Configuration newConfig) { mApi.onesdkOnConfigurationChanged(newConfig); }
	public void onNewIntent(Intent intent) { mApi.onesdkOnNewIntent(intent); }
	public void onActivityResult(int requestCode, int resultCode, Intent data) { mApi.onesdkOnActivityResult(requestCode, resultCode, data); }

	/**
	 * The float view follows the window: it is shown on attach and hidden on detach, not on resume
	 * or pause.
	 */
	public void onAttachedToWindow()
	{
		mApi.onesdkShowFloatView(true);
	}

	public void onDetachedFromWindow()
	{
		mApi.onesdkShowFloatView(false);
	}

	public void onDestroy()
	{
		mApi.onesdkOnDestroy();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The permission helper gets the result before the SDK, and both receive the same arrays.
		OnePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mApi.onesdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The SDK's answer becomes the activity's onKeyDown result; mExitCallback is passed so
		// that any exit started this way reports like Exit().
		return mApi.onesdkOnKeyDown(keyCode, event, mExitCallback);
	}

	// ---------------- account ----------------

	public boolean IsSDKInit() { return mApi.onesdkIsInited(); }
	public boolean IsHasLogin() { return mApi.onesdkIsLogin(); }
	public int GetLoginCount() { return mApi.onesdkGetLoginCount(); }
	public int GetChannelId() { return mApi.onesdkGetChannelId(); }

	/** Unity's scripts are up: it hears the SDK state it may have missed while loading. */
	public void UnityInitFinished()
	{
		// The channel name and the login state are read fresh on each call; for example, an inited
		// SDK on channel X with no login sends init:result=success,channel=X,login=false.
		send("init:result=" + (mApi.onesdkIsInited() ? "success" : "fail") + ",channel=" + mApi.onesdkGetChannelName()
				+ ",login=" + mApi.onesdkIsLogin());
	}

	public void Login()
	{
		mApi.onesdkLogin(new IOneSDKAPICallback.ILoginCallback()
		{
			@Override
			public void onLoginSucceed(String userId, String token)
			{
				// The channel id is read at the moment of success and added to the userId and
				// token.
				send("login:result=success,userId=" + userId + ",token=" + token + ",channelId=" + mApi.onesdkGetChannelId());
			}

			@Override
			public void onLoginCancelled()
			{
				send("login:result=cancel");
			}

			@Override
			public void onLoginFailed(int code, String msg)
			{
				send("login:result=fail,code=" + code + ",msg=" + msg);
			}
		});
	}

	public void Logout()
	{
		// No message is sent here; Unity hears the outcome only through the logout callback set in
		// onCreate.
		mApi.onesdkLogout();
	}

	public void Exit()
	{
		// onesdkExit is posted to the UI thread, so it runs after this call returns; mExitCallback
		// then answers Unity.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mApi.onesdkExit(mExitCallback);
			}
		});
	}

	// ---------------- pay ----------------

	public void Pay(String orderID, int money, String GoodName, String GoodDes, String CusNum, String callbackInfo, String callbackUrl)
	{
		// Role fields come from MainActivity's user info as it is at the moment of payment, so
		// role data must be synced before Pay. orderID becomes the product id, callbackInfo
		// becomes ext, and the zone id is turned into text for the server id (zone 12 gives "12").
		OneSDKUserInfo role = mActivity.getUserInfo();
		OneSDKOrderParams params = new OneSDKOrderParams().setProductId(orderID).setPrice(money)
				.setProductName(GoodName).setProductDesc(GoodDes).setExt(callbackInfo)
				.setRoleId(role.getRoleId()).setRoleName(role.getRoleName()).setLv(role.getLv())
				.setServerId(String.valueOf(role.getZoneId())).setServerName(role.getZoneName()).setVip(role.getVip())
				.setBalance(mActivity.mBalance).setPartyName(mActivity.mPartyName);
		// A failure carries code and msg, while success, cancel and unknown each carry the order
		// id.
		mApi.onesdkPay(params, new IOneSDKAPICallback.IPayCallback()
		{
			@Override
			public void onPaySucceed(String orderId)
			{
				send("pay:result=success,orderId=" + orderId);
			}

			@Override
			public void onPayFailed(int code, String msg)
			{
				send("pay:result=fail,code=" + code + ",msg=" + msg);
			}

			@Override
			public void onPayCancelled(String orderId)
			{
				send("pay:result=cancel,orderId=" + orderId);
			}

			@Override
			public void onPayUnknown(String orderId)
			{
				send("pay:result=unknown,orderId=" + orderId);
			}
		});
	}

	// ---------------- role reports ----------------

	public void SubmitUserInfo_LOGIN(String pInfo)
	{
		// Each role report sends MainActivity's current user info under a fixed SDK report type;
		// Unity hears the label only once the SDK completes.
		mApi.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_ENTER_SERVER, mActivity.getUserInfo(), submitted("login"));
	}

	public void SubmitUserInfo_CREATE_ROLE(String pInfo)
	{
		mApi.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_CREATE, mActivity.getUserInfo(), submitted("create_role"));
	}

	public void SubmitUserInfo_ROLE_LEVEL_CHANGE()
	{
		mApi.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_LEVEL_UP, mActivity.getUserInfo(), submitted("level_change"));
	}

	public void SubmitUserInfo_ROLE_EXIT()
	{
		mApi.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_EXIT_SERVER, mActivity.getUserInfo(), submitted("role_exit"));
	}

	/** The role entered the game but its login failed on the game's side: only an event. */
	public void SubmitUserInfo_LOGIN_ERROR(String pInfo)
	{
		LogEvent("roleLoginError", pInfo);
	}

	/** MainActivity's synced role data changed: the channel gets it as a level change. */
	public void UpdateGameInfo()
	{
		// ROLE_LEVEL_UP is reused, so to the channel this looks the same as
		// SubmitUserInfo_ROLE_LEVEL_CHANGE; only Unity's answer differs (type=update).
		mApi.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_LEVEL_UP, mActivity.getUserInfo(), submitted("update"));
	}

	// ---------------- events ----------------

	public void LogEvent(String eventName, String param)
	{
		Map<String, String> params = new HashMap<>();
		// The event carries a single parameter under the key "param"; a null param is stored as
		// null, which HashMap allows.
		params.put("param", param);
		InnerAnalyticsAPI.getInstance().logEvent(eventName, params);
	}

	public void LogEventOnlyName(String eventName)
	{
		// Events without parameters pass an empty map rather than null.
		InnerAnalyticsAPI.getInstance().logEvent(eventName, new HashMap<String, String>());
	}

	// ---------------- channel functions ----------------

	public void SDKCommonCallFunction(String functionName, String param)
	{
		// The whole Unity string goes to the channel under the key "param", unlike the named
		// wrappers below, which use their own keys.
		common(functionName, new OneSDKParam().put("param", param));
	}

	public void IsShowQrCodeScan()
	{
		// This only asks whether the channel supports ScanBusiness and answers true or false at
		// once; nothing is called on the channel.
		send("qrcode_scan:show=" + mApi.onesdkIsSupportFunction("ScanBusiness"));
	}

	public void ScanBusiness()
	{
		common("ScanBusiness", new OneSDKParam());
	}

	public void ScanBusinessAllPlatform(String param)
	{
		common("ScanBusinessAllPlatform", new OneSDKParam().put("param", param));
	}

	public void IsNeedShowYYB()
	{
		send("yyb:show=" + mApi.onesdkIsSupportFunction("ShowYYB"));
	}

	public void ShowYYB()
	{
		common("ShowYYB", new OneSDKParam());
	}

	public void FatigueBeforeRoleLogin(String roleId)
	{
		common("FatigueBeforeRoleLogin", new OneSDKParam().put("roleId", roleId));
	}

	public void FatigueAfterRoleLogin(String roleId, int level, String serverId)
	{
		// level is sent as text (30 becomes "30"), because every OneSDKParam value in this class
		// is a string.
		common("FatigueAfterRoleLogin", new OneSDKParam().put("roleId", roleId).put("level", String.valueOf(level))
				.put("serverId", serverId));
	}

	public void FatigueAfterRoleLogout()
	{
		common("FatigueAfterRoleLogout", new OneSDKParam());
	}

	public void FatigueClearCache()
	{
		common("FatigueClearCache", new OneSDKParam());
	}

	public void Share(String sharePlatForm, String title, String content, int shareType, String imagePath)
	{
		// shareType is turned into text like the other values; the platform, title, content and
		// image path go through as given.
		common("Share", new OneSDKParam().put("platform", sharePlatForm).put("title", title).put("content", content)
				.put("shareType", String.valueOf(shareType)).put("imagePath", imagePath));
	}

	public void SyncPhoneInfoToUnity()
	{
		// Unity gets one line of device facts; SDK_INT is the numeric Android API level, for
		// example 33.
		send("phone_info:manufacturer=" + Build.MANUFACTURER + ",model=" + LibDeviceUtil.getModel()
				+ ",system=" + LibDeviceUtil.getSystemVersion() + ",sdk=" + Build.VERSION.SDK_INT
				+ ",deviceId=" + LibDeviceUtil.getDeviceId(mActivity));
	}

	// ---------------- activity web pages ----------------

	/** Opens the page in the shell's web dialog; the config set by ActivitySdkSetConfig goes to the page. */
	public void ActivitySdkShowWMWebViewWithUrl(final String url)
	{
		// The dialog is built and shown on the UI thread. Any page already open is closed first,
		// so at most one web dialog exists, and Unity hears activity_sdk:close before the new
		// activity_sdk:open.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ActivitySdkCloseWebView();
				mWebDialog = new WebViewActivity(mActivity);
				mWebDialog.setData(mActivity, url);
				// The no-title feature is requested before show(), and only then is the window
				// made to fill the screen.
				mWebDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutParams lp = mWebDialog.getWindow().getAttributes();
				lp.width = LayoutParams.MATCH_PARENT;
				lp.height = LayoutParams.MATCH_PARENT;
				mWebDialog.getWindow().setAttributes(lp);
				mWebDialog.show();
				if (!mActivitySdkConfig.isEmpty())
				{
					// The config reaches the page right after show(), as onSetConfig with an empty
					// id, and it goes only to the page opened now.
					mWebDialog.callJs("onSetConfig", "", mActivitySdkConfig);
				}
				send("activity_sdk:open=" + url);
			}
		});
	}

	public void ActivitySdkCloseWebView()
	{
		// With no page open, nothing happens and nothing is sent. Unlike opening, this runs on the
		// caller's thread.
		if (mWebDialog != null)
		{
			mWebDialog.dismiss();
			mWebDialog = null;
			send("activity_sdk:close");
		}
	}

	public void ActivitySdkNativeToJs(String id, String str)
	{
		// Messages for a page that is not open are dropped without an answer.
		if (mWebDialog != null)
		{
			mWebDialog.callJs("onNativeToJs", id, str);
		}
	}

	public void ActivitySdkOnJsActionResultCallback(String id, String str)
	{
		if (mWebDialog != null)
		{
			mWebDialog.callJs("onJsActionResult", id, str);
		}
	}

	public void ActivitySdkSetConfig(String str)
	{
		// null is stored as "", which the open call treats as no config; a new config reaches only
		// pages opened after it is set.
		mActivitySdkConfig = str == null ? "" : str;
	}

	public void ActivitySdkClearConfig()
	{
		mActivitySdkConfig = "";
	}

	public void OpenComplianceOnWebView()
	{
		// The compliance page from the string resource opens in the same dialog and replaces any
		// page already open.
		ActivitySdkShowWMWebViewWithUrl(mActivity.getString(R.string.compliance_url));
	}
}
