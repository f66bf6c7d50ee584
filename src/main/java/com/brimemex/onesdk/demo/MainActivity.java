/*
 * Hosts the Unity player and serves as the Java side that Unity script calls into. Most public
 * methods forward to one of the helper objects built in Init (agent, push, camera, brightness,
 * cloud storage, live and haptics helpers), and do nothing or return a default when that helper is
 * null. Activity lifecycle, result, permission, intent and key callbacks are also relayed to
 * mAliSDKAgent. Results go back to Unity as plain strings through UnitySendMessage, mostly to the
 * OneSDKListener object: battery level, memory use, trim-memory warnings, permission answers and
 * display modes. Role data pushed in by SyncUserInfo and SyncUserInfo2 is held in fields and read
 * back by getUserInfo, and the display mode picked by SetDeviceFPS is kept so onResume can apply
 * it again.
 */
package com.brimemex.onesdk.demo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.huawei.devices.hapticskit.HapticsKit;
import com.huawei.devices.hapticskit.HapticsKitAdapter;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wellevia.permission.open.OnePermissionListener;
import com.wellevia.permission.open.OnePermissionUtil;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Logcat tag for every message in this class, whether written by LogPhone or by direct Log.i
	 * calls.
	 */
	private static final String TAG = "demo_android_log";

	/**
	 * Static switch read only by LogPhone; the direct Log.i calls in onDestroy, the SubmitUserInfo
	 * methods and getUserInfo log regardless of it.
	 */
	private static boolean isLogcat = true;

	/**
	 * The only sdk_type value that LogEvent and LogEventOnlyName act on; it is also the type
	 * passed to HapticsKit.initialize.
	 */
	private static final int SDKTYPE_ONE = 1;
	/**
	 * Reference to this activity so anonymous Runnables and the battery receiver can reach it as a
	 * Context.
	 */
	private MainActivity mContext = this;
	/**
	 * Set in Init and returned by GetPacketName; it keeps its initial value if onCreate finishes
	 * before Init runs.
	 */
	private String packetName = "";

	/**
	 * Receives the lifecycle callbacks and most SDK calls; it stays null until Init, so the
	 * callers here check it before use.
	 */
	private AliSDKAgent mAliSDKAgent = null;
	private PhoneCamera mPhoneCamera = null;
	private BrightManager mBrightManager = null;
	private XgPushSDK mXgPush = null;

	private AliYunSDK mAliyun = null;

	/**
	 * Last dialog opened by StartWebView, kept so onActivityResult can hand activity results to
	 * it.
	 */
	private WebViewActivity webdialog = null;
	private RecordVideoDialog recordVideoDialog = null;
	private LiveSDK mLiveSDK = null;

	private HapticsKit mHapKit			= null;
	private HapticsKitAdapter mHapAdapter = null;

	/**
	 * Display mode chosen by SetDeviceFPS; 0 means none was chosen, and onResume skips reapplying
	 * in that case.
	 */
	private int preferredDisplayModeId = 0;

	/**
	 * Holds the most recent intent delivered through onNewIntent.
	 */
	private Intent onHomeIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		LogPhone("---- onCreate = ");
		super.onCreate(savedInstanceState);
		// isTaskRoot is false when this activity is not the first one in its task. A copy started
		// from the launcher with MAIN plus LAUNCHER is then finished at once, without Init, so no
		// helper objects are built for it. Other intents still continue into Init.
		if (!isTaskRoot()) 
		{
			LogPhone("MainActivity is not task root, finish()!");
			Intent mainIntent = getIntent();
			String action = mainIntent.getAction();
			if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) 
			{
				finish();
				return;
			}
		}
		Init(savedInstanceState);
	}

	/**
	 * Builds the helpers in a fixed order. Bomb runs first so a device that fails its RAM check is
	 * killed before any SDK object exists. The agent is created and given the saved state before
	 * the other helpers. The haptics objects are created last and only when the EMUI version check
	 * passes.
	 */
	private void Init(Bundle savedInstanceState)
	{

		this.packetName = this.getApplicationContext().getPackageName();
		LogPhone("---- packetName = " + this.packetName);

		LogPhone("a Init = " + "1");
		Bomb();

		LogPhone("a Init = " + "2");
		this.mAliSDKAgent = new AliSDKAgent(this);

		LogPhone("a Init = " + "3");
		// The saved Bundle from onCreate is passed straight through so the agent can restore its
		// own state.
		mAliSDKAgent.onCreate(savedInstanceState);

		LogPhone("a Init = " + "4");

		// 推送通知
		LogPhone("a Init = " + "5");
		this.mXgPush = new XgPushSDK(this);

		LogPhone("a Init = " + "6");

		// 照相机
		LogPhone("a Init = " + "7");		
		this.mPhoneCamera = new PhoneCamera(this);

		// 亮度管理
		LogPhone("a Init = " + "8");
		this.mBrightManager = new BrightManager(this);
		
		// 阿里云
		LogPhone("a Init = " + "9");
		mAliyun = new AliYunSDK(this);

		LogPhone("a Init = 10");
		mLiveSDK = new LiveSDK(this);

		LogPhone("a Init = 11");

		LogPhone(" a Init end "  );

		// 华为震动类型
		String emuiver = getEMUI();
		// getEMUI returns null when the reflective lookup throws, and haptics setup is then
		// skipped entirely.
		if (emuiver != null) {

			emuiver = emuiver.replace("EmotionUI_", "");
			// Example: "EmotionUI_9.1.0" becomes "9.1.0", splits on literal dots into
			// ["9","1","0"], and parses to mainId 9.
			String AryId[] = emuiver.split("\\.");

			int mainId = 0;
			try {
				mainId = Integer.parseInt(AryId[0]);
			} catch (Exception e) {
				LogPhone("Emui version exception");
				e.printStackTrace();
			}

			// Versions 9 and above get a HapticsKit adapter; GetHWHapticsGradeValue and
			// SetHWHapticsGradeValue do nothing without it.
			if (mainId >= 9) {
				mHapKit = new HapticsKit(this);
				mHapAdapter = mHapKit.initialize(SDKTYPE_ONE);
			}
		}

	}

	/**
	 * 获取EMUI版本号
	 **/
	public String getEMUI() {

		String EMUI_Str = null;
		try {
			// android.os.SystemProperties is not in the public SDK, so its static get(String) is
			// reached through reflection.
			Class<?> CLS_PROP = Class.forName("android.os.SystemProperties");
			Method mtd = CLS_PROP.getDeclaredMethod("get", new Class<?>[] { String.class });
			// get is static, so Method.invoke ignores the receiver argument, here the Class
			// object. Any reflection failure is caught and the method returns null.
			EMUI_Str = (String) mtd.invoke(CLS_PROP, new Object[] { "ro.build.version.emui" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMUI_Str;
	}
	
	public void Login() {
		LogPhone("Android Login()");
		if (mAliSDKAgent != null) {
			mAliSDKAgent.Login();
		}
	}
	
	public void Logout() {
		LogPhone("Android Logout()");
		if (mAliSDKAgent != null) {
			mAliSDKAgent.Logout();
		}
	}

	public void Exit() {
		LogPhone("Android Exit()");
		if (mAliSDKAgent != null) {
			mAliSDKAgent.Exit();
		}
	}

	public void IsShowQrCodeScan() {
		LogPhone("IsShowQrCodeScan()");
		if (mAliSDKAgent != null) {
			mAliSDKAgent.IsShowQrCodeScan();
		}
	}

	
	public void ScanBusiness()
	{
		if (mAliSDKAgent != null) {
			mAliSDKAgent.ScanBusiness();
		}
	}
	
	public void ScanBusinessAllPlatform(String param) {
		LogPhone("ScanBusiness() param = " + param);
		if (mAliSDKAgent != null) {
			mAliSDKAgent.ScanBusinessAllPlatform(param);
		}
	}

	/**
	 * Returns false whenever the agent was never created, for example after an early finish in
	 * onCreate.
	 */
	public boolean IsHasLogin() {
		if (mAliSDKAgent != null) {
			return mAliSDKAgent.IsHasLogin();
		} else {
			return false;
		}
	}
	
	public boolean IsSDKInit()
	{
		if ( mAliSDKAgent != null )
		{
			return mAliSDKAgent.IsSDKInit();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns 0 when the agent is missing.
	 */
	public int GetLoginCount() {
		if (mAliSDKAgent != null) {
			return mAliSDKAgent.GetLoginCount();
		} else {
			return 0;
		}
	}

	public String GetPacketName() {
		return this.packetName;
	}

	public void UnityInitFinished() {
		if (mAliSDKAgent != null) {
			mAliSDKAgent.UnityInitFinished();
		}
	}

	public void ReStart() 
	{
		// Relaunches the app by scheduling this activity through the alarm service and then ending
		// the process.
		Intent intent = new Intent(mContext, MainActivity.class);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so only
		// the newest restart is kept.
		PendingIntent restartIntent = PendingIntent.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device. The alarm fires one second later,
		// after System.exit below has ended this process.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
		System.exit(0);
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onStart();
		}
	}

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onAttachedToWindow();
		}
	}

	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onDetachedFromWindow();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onPause();
		}
	}

	@Override
	protected  void onResume()
	{
		super.onResume();
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onResume();
		}

		LogPhone("Android onResume ");

		// WindowManager.LayoutParams.preferredDisplayModeId exists only from API 23, hence the
		// version check here and in SetDeviceFPS.
		if (Build.VERSION.SDK_INT >= 23) 
		{
			if( preferredDisplayModeId != 0)
			{
				android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
				if (lp != null) 
				{
					lp.preferredDisplayModeId = preferredDisplayModeId;
					// Writing the attributes back through updateViewLayout on the decor view
					// applies the mode again. This covers a resume after the window was paused or
					// recreated.
					getWindowManager().updateViewLayout(getWindow().peekDecorView(), lp);
					LogPhone("OnResume set Android preferredDisplayModeId "+ preferredDisplayModeId);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onRestart();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onStop();
		}
	}

	@Override
	protected void onDestroy()
	{

		// Logs whether the agent exists ("1" or "0") before teardown. The agent is destroyed
		// first, then the VGB client, memory sampling and the battery receiver, then the base
		// class.
		Log.i(TAG, "Android onDestroy 11 " + (mAliSDKAgent != null ? "1" : "0"));
		
		if (mAliSDKAgent != null) 
		{
			Log.i(TAG, "Android onDestroy 2");
			mAliSDKAgent.onDestroy();
		}

		// Called on every destroy, whether or not VGBInit ever ran.
		VGBClient.getInstance().close();
		DebugMemory(false);
		try
		{
			unregisterReceiver(mBatInfoReveiver);
		}
		catch (IllegalArgumentException e)
		{
			// RegisterBattery never ran.
		}
		Log.i(TAG, "Android onDestroy 3");
		super.onDestroy();
		Log.i(TAG, "Android onDestroy 4");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key result comes entirely from the agent. With no agent this returns false and the
		// base class implementation is not called.
		if (mAliSDKAgent != null) 
		{
			return mAliSDKAgent.onKeyDown(keyCode,event);
		}

		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (mAliSDKAgent != null)
		{
			mAliSDKAgent.onActivityResult(requestCode, resultCode, data);
		}
		
		// No null check: this relies on Init having built mPhoneCamera before any result can
		// arrive.
		mPhoneCamera.onActivityResult(requestCode, resultCode, data);
	
		if( webdialog != null )
		{
			webdialog.onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] Permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, Permissions, grantResults);
		
		mPhoneCamera.onRequestPermissionsResult(requestCode, Permissions, grantResults);

		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onRequestPermissionsResult(requestCode, Permissions, grantResults);
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);

		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.onNewIntent(intent);
		}
		// The latest intent is kept in onHomeIntent after the agent has seen it.
		onHomeIntent = intent;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Each time the window gains focus, the brightness helper's onResume is posted to the UI
		// thread. Only gaining focus triggers it; losing focus does nothing.
		if( hasFocus && this.mBrightManager != null )
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					mBrightManager.onResume();
				}
			});
		}
	}
	
	public void Pay(String orderID, int money,String GoodName,String GoodDes,String CusNum, String callbackInfo, String callbackUrl)
	{
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.Pay( orderID, money, GoodName, GoodDes, CusNum, callbackInfo, callbackUrl);
		}
	}
	
	
	public void SubmitUserInfo_LOGIN(String pInfo)
	{
		Log.i( TAG, "SyncUserInfo_LOGIN begin"  );
		
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.SubmitUserInfo_LOGIN(pInfo);
		}
	}
	
	public void SubmitUserInfo_LOGIN_ERROR( String pInfo )
	{
		LogPhone("SubmitUserInfo_LOGIN_ERROR begin"  );
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.SubmitUserInfo_LOGIN_ERROR( pInfo );
		}
	}
	
	public void SubmitUserInfo_CREATE_ROLE( String pInfo )
	{
		Log.i( TAG, "SubmitUserInfo_CREATE_ROLE begin"  );
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.SubmitUserInfo_CREATE_ROLE( pInfo );
		}
	}

	public void SubmitUserInfo_ROLE_LEVEL_CHANGE()
	{
		Log.i( TAG, "SubmitUserInfo_ROLE_LEVEL_CHANGE begin"  );
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.SubmitUserInfo_ROLE_LEVEL_CHANGE();
		}
	}
	
	public void SubmitUserInfo_ROLE_EXIT()
	{
		Log.i( TAG, "SubmitUserInfo_ROLE_EXIT begin"  );
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.SubmitUserInfo_ROLE_EXIT();
		}		
	}

	/**
	 * Stores the role fields that getUserInfo reads, then asks the agent to update game info. The
	 * agent call comes after every field is assigned.
	 */
	public void SyncUserInfo( String roleId, String roleName, String lv, int zoneId, String zoneName, String partyName, String balance,String vip, String roleCreateTime)
	{
		mRoleId = roleId;
		mRoleName = roleName;
		mLv = lv;
		mZoneId = zoneId;
		mZoneName = zoneName;
		mPartyName = partyName;
		mBalance = balance;
		mVip      = vip;
		mRoleCreateTime = roleCreateTime;
		
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.UpdateGameInfo(); 
		}
		
		return;
	}
	
	/**
	 * Only stores the extra role fields. Unlike SyncUserInfo it does not notify the agent, so the
	 * values take effect on the next read.
	 */
	public void SyncUserInfo2( String zoneIdStr, // 区服 字符串
			String unionId, // 帮派ID
			String professionId, // 角色职业Id
			String professionName,// 角色职业名
			String sex, // 角色性别
			String combat, // 战斗力
			String unionTitleId, // 帮派职务ID
			String unionTitleName, // 帮派职务名
			String friendList // 好友关系列表
	)
	{
		
		mZoneIdStr = zoneIdStr;
		mUnionId = unionId;
		mProfessionId = professionId;
		mProfessionName = professionName;
		mSex = sex;
		mFight = combat;
		mUnionTitleId = unionTitleId;
		mUnionTitleName = unionTitleName;
		mFriendList = friendList;
	}
	

	// 角色信息
	String mRoleId = " ";
	String mRoleName = " ";
	String mLv = " ";
	int mZoneId = 0;
	String mZoneName = " ";
	String mPartyName = " ";
	String mBalance = "";
	String mVip = "0";
	String mRoleCreateTime = " ";
	
	String mZoneIdStr = "";
	String mUnionId = "0";
	String mProfessionId = "0";
	String mProfessionName = "无";
	String mSex = "无";
	String mFight = "0";
	String mUnionTitleId = "0";
	String mUnionTitleName = "无";
	String mFriendList = "无";

	/**
	 * Builds a new OneSDKUserInfo on every call from the latest synced fields, logging each value
	 * as it is set.
	 */
	public OneSDKUserInfo getUserInfo()
	{
		OneSDKUserInfo userInfo = new OneSDKUserInfo();
		
		Log.i( TAG, "userInfo.setRoleId mRoleId = "  + mRoleId );
		userInfo.setRoleId(mRoleId);
		
		Log.i( TAG, "userInfo.setRoleName mRoleName = "  + mRoleName );
		userInfo.setRoleName(mRoleName);
		
		Log.i( TAG, "userInfo.setLv mLv = "  + mLv );
		userInfo.setLv(mLv);
		
		Log.i( TAG, "userInfo.setZoneId mZoneId = "  + mZoneId );
		userInfo.setZoneId(mZoneId);
		
		Log.i( TAG, "userInfo.setZoneName mZoneName = "  + mZoneName );
		userInfo.setZoneName(mZoneName);
		
		Log.i( TAG, "userInfo.setPartyName mPartyName = "  + mPartyName );
		userInfo.setPartyName(mPartyName);
		
		Log.i( TAG, "userInfo.setBalance mBalance = "  + mBalance );
		userInfo.setBalance(mBalance);
		
		Log.i( TAG, "userInfo.setVip mVip = "  + mVip );
		userInfo.setVip(mVip);
		
		Log.i( TAG, "userInfo.setRoleCreateTime mRoleCreateTime = "  + mRoleCreateTime );
		userInfo.setRoleCreateTime(mRoleCreateTime);
		
		LogPhone("userInfo.setCombat = " + mFight );
		if( mAliSDKAgent != null )
		{
			// Combat power is not a regular field. It is attached as the "combatValue" extended
			// field under the agent's channel id, and is left out when there is no agent.
			userInfo.setExtendedField(mAliSDKAgent.GetChannelId(), "combatValue", mFight);
		}
				
		return userInfo;
	}
	
	public String GetManufacture()
	{
		return Build.MANUFACTURER;
	}
	
	/**
	 * Last raw level and scale extras from a battery broadcast; onBatteryInfoReceiver works from
	 * the values it is passed.
	 */
	private int		intLevel;
	private int 	intScale;
	
	// 没有光线传感器视为模拟器
	public boolean IsSimulator()
	{
		try 
		{
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			
			if( sensor == null )
			{
				return true;
			}
			else
			{
				return false;
			}		
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	// 对外开放接口， 事件类型， 事件参数, 事件标识
	public void LogEvent( String event_name, String param, int sdk_type )
	{
		if( sdk_type == SDKTYPE_ONE )
		{
			if (mAliSDKAgent != null) 
			{
				mAliSDKAgent.LogEvent( event_name, param );
			}
		}
	}
	
	public void LogEventOnlyName( String event_name, int sdk_type )
	{
		if( sdk_type == SDKTYPE_ONE )
		{
			if (mAliSDKAgent != null) 
			{
				mAliSDKAgent.LogEventOnlyName( event_name );
			}
		}
	}


	// 拍照
	public void TakePicture(String Path,String Filename, boolean thumb, int width, int heigh,String GameObjName ,String MethodName,String Info )
	{
		mPhoneCamera.TakePicture(Path, Filename, thumb, width, heigh, GameObjName, MethodName, Info);
		
	}
	
	// 摄像
	public void TakeVideo(String Path, String FileName, boolean thumb, String GameObjName, String MethodName, String Info, int Q, int width, int Limit)
	{
		mPhoneCamera.TakeVideo(Path, FileName, thumb, GameObjName, MethodName, Info, Q, width, Limit);
	}
	
	// 设置亮度
	public void BrightnessSetValue( float value )
	{
		// Brightness work is posted with runOnUiThread because Unity calls this from another
		// thread and window attributes must be changed on the UI thread. The false flag marks a
		// normal, not forced, change.
		if( this.mBrightManager != null )
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{			
					mBrightManager.BrightnessSetValue(value, false);
				}
			});

		}
	}
	
	public void BrightnessSetValueForce( float value )
	{
		if( this.mBrightManager != null )
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{			
					// Same as BrightnessSetValue except the helper is passed true for a forced
					// change.
					mBrightManager.BrightnessSetValue(value, true);
				}
			});

		}
	}
	
	public void BrightnessRecover( )
	{		
		if( this.mBrightManager != null )
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{			
					mBrightManager.BrightnessRecover();
				}
			});

		}
	}

	public void StartWebView( final String url )
	{
		// The dialog is created and shown on the UI thread and stored in webdialog so
		// onActivityResult can reach it. Exceptions are printed and swallowed, so a failure only
		// means no dialog appears.
		mContext.runOnUiThread(new Runnable()
		{
			@Override
		    public  void run()
		    {
				try {
					webdialog = new WebViewActivity(mContext);
					webdialog.setData(mContext, url);
					// The no-title feature is requested before show, since a window feature cannot
					// be requested after content is added. The window is then sized to full width
					// and content height, with 5-pixel padding.
					webdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					webdialog.getWindow().getDecorView().setPadding(5, 5, 5, 5);

					LayoutParams lp = webdialog.getWindow().getAttributes();
					lp.width = LayoutParams.MATCH_PARENT;
					lp.height = LayoutParams.WRAP_CONTENT;
					webdialog.getWindow().setAttributes(lp);
					webdialog.show();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		    }
		});

	}

	@SuppressLint("SdCardPath")
	public void StartVideoRecord( )
	{

		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public  void run()
			{
				try
				{
					// Recording always targets the fixed "/sdcard/" directory and file name given
					// here; callers cannot choose them.
					recordVideoDialog = new RecordVideoDialog(mContext, "/sdcard/","myVideo.3gp",mContext);
					recordVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					recordVideoDialog.getWindow().getDecorView().setPadding(5, 5, 5, 5);

					LayoutParams lp = recordVideoDialog.getWindow().getAttributes();
					lp.width = LayoutParams.MATCH_PARENT;
					lp.height = LayoutParams.WRAP_CONTENT;
					recordVideoDialog.getWindow().setAttributes(lp);
					recordVideoDialog.show();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

	}


	public void LogPhone( String Str )
	{
		if( isLogcat )
		{
			Log.i( TAG, Str );
		}
	}
	
	// 本地推送
	public void PushLocalNotification( long duration,String title,String Content,String GameObjName)
	{
		if( this.mXgPush != null )
		{
			this.mXgPush.PushLocalNotification(duration, title, Content, GameObjName);
		}	
	}	
		
	public void PushLocalNotificationLoop( long duration, String title, String Content, String GameObjName, int loop)
	{
		if( this.mXgPush != null )
		{
			this.mXgPush.PushLocalNotificationLoop(duration, title, Content, GameObjName, loop);
		}		
	}
	
	public void ClearLocalNotification()
	{
		if( this.mXgPush != null )
		{
			this.mXgPush.ClearLocalNotification();
		}
	}
	
	/**
	 * Last percentage sent to Unity. It starts at -100, so the first reading always differs by at
	 * least 100 and is always reported.
	 */
	private int lastBattery = -100;
	
	/**
	 * Reads the level and scale extras, using defaults of 0 and 100 when they are absent, and
	 * passes them on.
	 */
	private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() 
	{
	    @Override
		public void onReceive(Context context, Intent intent) 
	    {
	        String action = intent.getAction();
	        if (Intent.ACTION_BATTERY_CHANGED.equals(action))
	        {
	        	intLevel = intent.getIntExtra("level", 0);
	            intScale = intent.getIntExtra("scale", 100);
	            
	            onBatteryInfoReceiver(intLevel,intScale);
	        }
	    }
    };
    
	private void onBatteryInfoReceiver( int level, int scale)
	{
		// Example: level 45 with scale 100 gives 45. Integer division truncates, so level 7 with
		// scale 8 gives 87.
		int prent = level * 100 / scale;
		if( prent == lastBattery )
		{
			return;
		}
		
		// 变化不足3%时不通知
		int changeNum = Math.abs(prent - lastBattery );
		// Changes under 3 points are ignored. With lastBattery 47, a reading of 45 (change 2) is
		// not sent, while 44 (change 3) is sent and becomes the new lastBattery.
		if(changeNum < 3)
		{
			return;
		}
		
		lastBattery = prent;
		
		String retStr = "battery_receiver:battery=" + String.valueOf( prent );
		// Unity's OneSDKListener.SDKCallbackUnity receives a string such as
		// "battery_receiver:battery=44".
		UnitySendMessage("OneSDKListener", "SDKCallbackUnity", retStr );
	}
	
    public void RegisterBattery()  
    {
    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
    	// right away and later changes after that.
    	IntentFilter mFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	mContext.registerReceiver(mBatInfoReveiver, mFilter);
    }
	
    public void InitAliYunByData( String EndpointStr, String keyIdStr, String keySecretStr, String securityTokenStr )
    {
    	if( this.mAliyun != null )
    	{
    		this.mAliyun.InitAliYunByData(EndpointStr, keyIdStr, keySecretStr, securityTokenStr);
    	}
    }
    
    public void UpLoadFileBucket( String bucketNameStr, String objectKeyStr, String uploadFilePathStr)
    {
    	if( this.mAliyun != null )
    	{
    		this.mAliyun.UpLoadFileBucket(bucketNameStr, objectKeyStr, uploadFilePathStr);
    	}
    }
    
    public void UploadFile( String objectKeyStr, String uploadFilePathStr)
    {
    	if( this.mAliyun != null )
    	{
    		this.mAliyun.UploadFile(objectKeyStr, uploadFilePathStr);
    	}
    }
    
    /**
     * Kills the app when AndroidTool.getTotalRamInt reports less than 1300. For example, 1024
     * finishes the activity and then kills this process, so Init never continues past this call.
     */
    public void Bomb()
    {
    	float ram = AndroidTool.getTotalRamInt(mContext);
    	
    	if( ram < 1300 )
    	{
    		LogPhone( "内存过小，炸掉!! Ram = " + ram );
    		finish();
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
    	
    }
    
    /**
     * 取照片存储路径
     */
    public String MakePhotoDir() 
    {
    	// Returns the absolute path of the shared public DCIM directory.
    	String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

        LogPhone("MakePhotoDir = " + path );

        return path;
    }
    
    public void NotifyAlbum( String localPath ) 
    {
        Uri localUri = Uri.parse("file://" + localPath);
        Intent localintent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
        this.sendBroadcast(localintent);
    }

    /**
     * Timer behind DebugMemory; null whenever sampling is off.
     */
    Timer timer = null;
	public void DebugMemory( boolean state )
	{
		// Passing false cancels the timer and clears it. Passing true while sampling is off creates
		// the timer and schedules SyncMemory at once and then every 1000 ms on the timer's own
		// thread; while sampling is on it changes nothing.
		if( state == false )
		{
			if( timer != null )
			{
				timer.cancel();
				timer = null;
			}
			
		}
		else
		{
			if( timer != null )
			{
				return;
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					SyncMemory();
				}
			
			}, 0, 1000);
		}
	}
	
	// 同步内存信息到Unity
	public void SyncMemory()
	{
		
		// Queries memory info for this process only, so the loop normally sends one message per
		// call.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int mypid = android.os.Process.myPid();
		int[] pids = new int[]{mypid};
		
		Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
		for (android.os.Debug.MemoryInfo pidMemoryInfo: memoryInfo)
		{
			// The message reads "memory:USS=a,RSS=b,PSS=c". Total private dirty is sent under the
			// USS label, total shared dirty under RSS, and total PSS under PSS.
			String retStr = "memory:USS=" + String.valueOf(	pidMemoryInfo.getTotalPrivateDirty())
					+ ",RSS=" + String.valueOf(pidMemoryInfo.getTotalSharedDirty() )
					+ ",PSS=" + String.valueOf(pidMemoryInfo.getTotalPss() );
			
			UnitySendMessage("OneSDKListener", "SDKCallbackUnity", retStr );
		}
	}

	@Override  
    public void onTrimMemory(int level)
	{
		// Nothing happens, not even the base class call, unless the agent exists and reports a
		// login.
		if(mAliSDKAgent == null || mAliSDKAgent.IsHasLogin() == false )
		{
			return;
		}
		
        super.onTrimMemory(level);  
        
        // Only the three TRIM_MEMORY_RUNNING levels reach Unity, all with the same format. Level
        // TRIM_MEMORY_RUNNING_LOW (10) sends "onTrimMemory:level=10", while background levels send
        // nothing.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL)
        {  
            UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "onTrimMemory:level=" + level );
        } 
        else if( level == TRIM_MEMORY_RUNNING_LOW)
        {  
        	UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "onTrimMemory:level=" + level );
        }
        else if( level == TRIM_MEMORY_RUNNING_MODERATE)
        {  
        	UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "onTrimMemory:level=" + level );
        }  
        
    }
	
	@Override
	public void onLowMemory() 
	{
		// Same login gate as onTrimMemory; when it passes, Unity gets the fixed "onLowMemory"
		// message.
		if(mAliSDKAgent == null || mAliSDKAgent.IsHasLogin() == false )
		{
			return;
		}
		
		super.onLowMemory();
		UnitySendMessage("OneSDKListener", "SDKCallbackUnity", "onLowMemory" );
	}
	
	
	public void IsNeedShowYYB()
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.IsNeedShowYYB();
		}
	}
	
	public void ShowYYB()
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ShowYYB();
		}		
	}
	
	/**
	 * Thin wrapper over UnityPlayer.UnitySendMessage: target GameObject name, method name, then a
	 * single string argument.
	 */
	public void UnitySendMessage( String p1, String p2, String p3 )
	{
		UnityPlayer.UnitySendMessage(p1, p2, p3);
	}
	
	public boolean IsNotch()
	{
		return NotchScreenTool.isNotch(mContext);
	}
	
	public void CheckPermissionNew(final int requestCode, final String permissionName, String title, String content, String okText, String cancelText ) 
	{
		// Only permissionName and requestCode drive the request. The title, content and button
		// text parameters are not passed on here.
		OnePermissionUtil.requestPermission(MainActivity.this, permissionName, new OnePermissionListener() {
			@Override
			public void onPermissionResult(String permission, boolean granted) {
				String PermissionSeted = granted ? permissionName+"," : "";
				String PermissionRefuse = granted ? "" : permissionName+",";
				// The answer is "requestCode;granted;refused;". For requestCode 3 and
				// android.permission.CAMERA, a grant gives "3;android.permission.CAMERA,;;" and a
				// denial gives "3;;android.permission.CAMERA,;".
				String strMessage = "" + requestCode + ";" + PermissionSeted + ";" + PermissionRefuse + ";";
				UnitySendMessage("OneSDKListener", "PermissionCallback",strMessage);
				LogPhone("OneSDK PermissionCallback:" + strMessage);
			}
		});
	}
	
	public void FatigueBeforeRoleLogin(String roleId)
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.FatigueBeforeRoleLogin(roleId);
		}				
	}
	
	public void FatigueAfterRoleLogin(String roleId, int level, String serverId)
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.FatigueAfterRoleLogin(roleId, level, serverId);
		}				
	}
	
	public void FatigueAfterRoleLogout()
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.FatigueAfterRoleLogout();
		}				
	}
	
	public void FatigueClearCache()
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.FatigueClearCache();
		}				
	}
	
	public int GetAndroidVersion()
	{		
		return Build.VERSION.SDK_INT;
	}
	
	public void OpenWebUrl( String url )
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ActivitySdkShowWMWebViewWithUrl(url);
		}				
	}
	
	public void CloseWebView( )
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ActivitySdkCloseWebView();
		}				
	}
	
	public void ActivitySdkNativeToJs( String id, String str  )
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ActivitySdkNativeToJs(id, str);
		}
	}

	public void ActivitySdkOnJsActionResultCallback( String id, String str  )
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ActivitySdkOnJsActionResultCallback(id, str);
		}
	}
	
	public void ActivitySdkSetConfig( String str  )
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ActivitySdkSetConfig(str);
		}
	}
	
	public void ActivitySdkClearConfig( )
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.ActivitySdkClearConfig();
		}		
	}
	
	public void Share( String sharePlatForm, String title, String content, int shareType, String imagePath  )
	{

		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.Share(sharePlatForm, title, content, shareType, imagePath);
		}
	}
	
	@SuppressLint("NewApi")
	public void SetDeviceFPS( int fps  )
	{
		// Below API 23 the call does nothing, not even logging.
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			LogPhone("SetDeviceFPS " + fps);
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			// getModeId returns the current mode when no mode matches, so asking for an
			// unsupported rate still applies a valid mode id.
			int modelId = getModeId(fps);
			lp.preferredDisplayModeId = modelId;

			LogPhone("preferredDisplayModeId  " + lp.preferredDisplayModeId );

			// Stored before the UI-thread post, so onResume can reapply the mode even if it runs
			// first.
			preferredDisplayModeId = modelId;

			try {
				// The layout update is posted to the UI thread. The try only catches errors from
				// posting, not from updateViewLayout, which runs later.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						getWindowManager().updateViewLayout(getWindow().peekDecorView(), lp);
						LogPhone("set Android preferredDisplayModeId "+ modelId);
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// 查找与当前分辨率相同且刷新率匹配的显示模式
	@SuppressLint("NewApi")
	private int getModeId(int fps)
	{
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);

			Display.Mode mode[] = display.getSupportedModes();

			int i;
			for (i = 0; i < mode.length ; i++) {
				Display.Mode buff = mode[i];
				Display.Mode currentMode = display.getMode();

				LogPhone("currentModeId: " + currentMode.getModeId());

				LogPhone("modeList " + i + " id:" + buff.getModeId() + " :Width:" + buff.getPhysicalWidth() + " height:" + buff.getPhysicalHeight() + " fps:" + buff.getRefreshRate());

				// Example: fps 60 matches a 60.000004 Hz mode but not a 59.9 Hz one. Only width is
				// compared, so a mode of equal width but different height also matches.
				if (currentMode.getPhysicalWidth() == buff.getPhysicalWidth() &&
						Math.abs(buff.getRefreshRate() - fps) < 0.1) {
					return buff.getModeId();
				}
			}

			return display.getMode().getModeId();
		}

		return 0;
	}

	@SuppressLint("NewApi")
	public void GetDeviceDisplayModels()
	{
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
			String listStr = "";

			Display.Mode mode[] = display.getSupportedModes();

			for (int i = 0; i < mode.length ; i++) {
				Display.Mode buff = mode[i];
				if(i > 0)
				{
					listStr = listStr.concat(";");
				}

				// Entries are joined with ";", e.g.
				// "id:1,width:1080,height:2400,fps:60.0;id:2,width:1080,height:2400,fps:120.0".
				listStr = listStr.concat("id:" + buff.getModeId() + ",width:" + buff.getPhysicalWidth() + ",height:" + buff.getPhysicalHeight() + ",fps:" + buff.getRefreshRate());
			}

			LogPhone("GetDeviceDisplayModels:" + listStr);
			UnitySendMessage("OneSDKListener", "GetDeviceDisplayModels", listStr );
		}
	}
	
	public void SDKCommonCallFunction(String functionName, String param)
	{
		if( mAliSDKAgent != null )
		{
			mAliSDKAgent.SDKCommonCallFunction(functionName, param);
		}				
	}

	public void LiveSetUserId(String account)
	{
		LogPhone("Android LiveSetUserId() account=" + account);
		if (mLiveSDK != null) 
		{
			mLiveSDK.SetAccountId(account);
		}
	}

	public void LiveSetDebugMode(boolean b)
	{
		LogPhone("Android LiveSetDebugMode() b=" + b);
		if (mLiveSDK != null) 
		{
			mLiveSDK.SetDebugMode(b);
		}
	}

	public void LiveSetParams(String gameId, String nick){
		LogPhone("Android LiveSetParams() gameId=" + gameId + ",nick=" +nick);
		if (mLiveSDK != null) 
		{
			mLiveSDK.SetParams(gameId, nick);
		}
	}
	
	public void LiveDoStart()
	{
		LogPhone("Android LiveDoStart()");
		if (mLiveSDK != null) 
		{
			mLiveSDK.StartLive();
		}
	}
	public void LiveDoStartByRoomId(String roomid)
	{
		LogPhone("Android LiveDoStartByRoomId() roomId=" + roomid);
		if (mLiveSDK != null) 
		{
			mLiveSDK.StartLiveByRoomId(roomid);
		}
	}
	
	public void LiveStop()
	{
		LogPhone("Android LiveStop()");
		if (mLiveSDK != null) 
		{
			mLiveSDK.StopLive();
		}
	}
	
	public void LiveGetRoomList()
	{
		LogPhone("Android LiveGetRoomList()");
		if (mLiveSDK != null) 
		{
			mLiveSDK.GetLiveRoomList();
		}
	}

	public void LiveChat(String str)
	{
		LogPhone("Android LiveChat() str=" + str);
		if (mLiveSDK != null) 
		{
			mLiveSDK.LiveChat(str);
		}
	}
	
	public void LiveSendGift(String id)
	{
		LogPhone("Android LiveSendGift() str=" + id);
		if (mLiveSDK != null) 
		{
			mLiveSDK.SendGift(id);
		}
	}

	public void LiveGetSchedule(){
		LogPhone("Android LiveGetSchedule()");
		if (mLiveSDK != null) 
		{
			mLiveSDK.GetSchedule();
		}
	}
	
		
	public void OpenComplianceOnWebView( )
	{
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.OpenComplianceOnWebView( );
		}
	}

	// 判断某个包名的应用是否存在
	public boolean CheckPackage(String packageName)
	{
		// Returns true when the package manager finds a package with this name.
		boolean result = false;
		try 
		{
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			
			if (packageInfo != null) 
			{
				result = true;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}

	public void SyncPhoneInfoToUnity()
	{
		if (mAliSDKAgent != null) 
		{
			mAliSDKAgent.SyncPhoneInfoToUnity();
		}
	}

	public String GetHWHapticsGradeValue()
	{
		String ret = null;
		if(mHapKit != null && mHapAdapter != null){
			String support = mHapAdapter.getParameter("haptic.direction.value");
			if(!"unsupport".equals(support)){
				ret = mHapAdapter.getParameter("haptic.grade.value");
			} else {
				ret = support;
			}
		}
		return ret;
	}
	public void SetHWHapticsGradeValue(String strValue){
		if(mHapKit != null && mHapAdapter != null){
			mHapAdapter.setParameter(strValue);
		}
	}


	public void VGBInit()
	{
		if( AndroidTool.IsVivo() )
    	{
    		VGBClient.getInstance().init(this);
    	}
    	else
    	{
    		LogPhone("VGBInit not vivo phone");
    	}
	}
	
	public void VGBStart()
	{
		VGBClient.getInstance().start();
	}
	
	public void VGBStop()
	{
		VGBClient.getInstance().stop();
	}
	
	public void VGBSend( String str )
	{
		VGBClient.getInstance().send(str);
	}

	public String GetUnityThreadId()
	{
		return String.valueOf(android.os.Process.myTid());
	}
}
