/*
 * Drives MainActivity under Robolectric the way Unity calls it, and checks each answer in the text
 * written to standard output, where the UnitySendMessage lines land. setUp captures that output,
 * starts a local OneSDKServer, clears the channel's pay decider, reports 4096 MB of RAM and an
 * EMUI version, then builds the activity; tearDown restores output and decider. Asynchronous jobs
 * are awaited by polling a condition while draining the main looper for up to ten seconds. Tests
 * that pay or sync roles log in first through login.
 */
package com.brimemex.onesdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brimemex.google.gson.JsonObject;
import com.brimemex.onesdk.server.CloudStorageServer;
import com.brimemex.onesdk.server.LiveServer;
import com.brimemex.onesdk.server.OneSDKServer;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;
import com.wellevia.permission.open.OnePermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** MainActivity's jobs as Unity calls them, each answer read from UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class MainActivityTest {

    /**
     * Everything printed after setUp; messages() reads it as one string, and reset() clears it
     * when only later output should count.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so tearDown can restore it; otherwise later tests in the same
     * JVM would keep printing into this buffer.
     */
    private final PrintStream stdout = System.out;
    /**
     * Tests read its orders, events and live rooms to check what the activity actually sent.
     */
    private OneSDKServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Redirected before the activity is built, so the init message printed during setup is
        // already captured; autoflush makes each line visible to messages() at once.
        System.setOut(new PrintStream(unity, true));
        server = OneSDKServer.start();
        // The decider is set through a static call, so one left by an earlier test would change
        // how every later payment ends; tearDown clears it too.
        VivoUnionSDK.setPayDecider(null);
        // 4096 MB keeps the activity above the memory floor that
        // aPhoneUnder1300MbIsStoppedBeforeAnyHelper shows finishing it at create time.
        ram(4096);
        // getEMUI reads this property, and phoneFactsReachUnity expects the same string back.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0.0");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        VivoUnionSDK.setPayDecider(null);
    }

    /**
     * Size is given in MB and converted to bytes: 4096 gives 4096 * 1024 * 1024 = 4294967296; the
     * long parameter keeps that product from overflowing int.
     */
    private static void ram(long mb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = mb * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private String messages() {
        return unity.toString();
    }

    /**
     * Checks done every 10 ms, idling the main looper between checks so posted callbacks run;
     * after ten seconds the assertion fails and prints all output so far.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out; Unity got: " + messages(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitMessage(String text) throws Exception {
        await(() -> messages().contains(text));
    }

    /**
     * The count is read before Login, so a second login in one test waits for its own result and
     * is not satisfied by an earlier one.
     */
    private void login() throws Exception {
        int count = activity.GetLoginCount();
        activity.Login();
        await(() -> activity.GetLoginCount() > count);
    }

    /**
     * Throws when the server holds no order, so call it only after a Pay has reached the server.
     */
    private String newestOrder() {
        java.util.List<OneSDKServer.Order> orders = server.orders();
        return orders.get(orders.size() - 1).orderId;
    }

    // ---------------- the jobs ----------------

    @Test
    public void initLoginAndLogout() throws Exception {
        // Printed during setUp, so no waiting is needed.
        assertTrue(messages(), messages().contains("SDKCallbackUnity init:result=success"));
        assertTrue(activity.IsSDKInit());
        assertEquals("com.brimemex.onesdk.demo", activity.GetPacketName());
        login();
        awaitMessage("login:result=success,userId=1");
        assertTrue(activity.IsHasLogin());
        // No await: the logout answer and the login state change must already hold when Logout
        // returns.
        activity.Logout();
        assertTrue(messages().contains("logout:result=success"));
        assertFalse(activity.IsHasLogin());
    }

    @Test
    public void roleReportsCarryTheSyncedRole() throws Exception {
        login();
        activity.SyncUserInfo("r9", "Archer", "30", 4, "West", "Wolves", "50", "3", "1700000000");
        activity.SyncUserInfo2("4", "u1", "p1", "Archer", "f", "9000", "t1", "Elder", "");
        assertTrue(messages().contains("submit_user_info:type=update"));
        activity.SubmitUserInfo_CREATE_ROLE("");
        assertTrue(messages().contains("submit_user_info:type=create_role"));
        // The channel's role record holds the first, third, second, fourth and fifth SyncUserInfo
        // arguments, in that order, joined by '|'.
        assertEquals("r9|30|Archer|4|West", String.valueOf(VivoUnionSDK.getLastRoleInfo()));
        // 9000 comes from the sixth SyncUserInfo2 argument.
        assertTrue(activity.getUserInfo().toString().contains("combatValue=9000"));
    }

    @Test
    public void twoOrdersEndUnpaidAndAnEmptyOrderIdIsRefused() throws Exception {
        login();
        activity.Pay("gem60", 600, "60 Gems", "", "1", "cb-1", "");
        activity.Pay("gem300", 3000, "300 Gems", "", "1", "cb-2", "");
        // Splitting on the failure text gives three pieces only once it has been printed twice,
        // once per order.
        await(() -> messages().split("pay:result=fail,code=-1,").length == 3);
        assertEquals(0, server.order(newestOrder()).payStatus);
        // An empty first argument is still sent on, and the server refuses it with CODE_BAD_ORDER.
        activity.Pay("", 600, "no id", "", "1", "cb-3", "");
        awaitMessage("pay:result=fail,code=" + OneSDKServer.CODE_BAD_ORDER);
    }

    @Test
    public void missedPaidOrderIsSupplementedAtTheNextLogin() throws Exception {
        login();
        // From here the channel reports a payment as done while the server's order stays unpaid.
        VivoUnionSDK.setPayDecider(new VivoUnionSDK.PayDecider() {
            public int decide(VivoPayInfo payInfo) {
                return 0; // paid at vivo, the notice lost on the way
            }
        });
        activity.Pay("gem120", 1200, "120 Gems", "", "1", "cb-4", "");
        awaitMessage("pay:result=success,orderId=OS");
        String orderId = newestOrder();
        // Running five seconds of delayed main-looper work must not settle the order; only the
        // next login may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, server.order(orderId).payStatus);
        // Logging in again must make the activity report the paid order, which sets payStatus to 1
        // on the server.
        login();
        await(() -> server.order(orderId).payStatus == 1);
    }

    @Test
    public void exitConfirmedAtTheChannelEndsTheActivity() throws Exception {
        // Exit is called off the main thread, as Unity calls it; joining first ensures the call
        // has returned before awaitMessage drains the looper for the answer.
        Thread unity = new Thread(activity::Exit);
        unity.start();
        unity.join();
        awaitMessage("exit:result=confirm");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelFunctionsAnswerAndMissingOnesSaySo() throws Exception {
        // A known channel function answers with code 0, asynchronously.
        activity.SDKCommonCallFunction("funGetCertificationInfo", "");
        awaitMessage("common_function:name=funGetCertificationInfo,code=0");
        activity.Share("wechat", "t", "c", 1, "");
        // Unsupported functions answer at once with code -1 and their own name in the message.
        assertTrue(messages().contains("common_function:name=Share,code=-1,msg=unsupported function: Share"));
        activity.FatigueBeforeRoleLogin("r1");
        assertTrue(messages().contains("name=FatigueBeforeRoleLogin,code=-1"));
        activity.IsShowQrCodeScan();
        assertTrue(messages().contains("qrcode_scan:show=false"));
    }

    @Test
    public void eventsReachTheServerOnlyForSdkTypeOne() throws Exception {
        // Only the last argument decides delivery: type 1 events reach the server, the type 2
        // event must not.
        activity.LogEvent("lv_up", "lv=2", 1);
        activity.LogEvent("ignored_event", "x", 2);
        activity.LogEventOnlyName("tutorial_done", 1);
        await(() -> server.events().toString().contains("tutorial_done") && server.events().toString().contains("lv_up"));
        // Checked after both type 1 events arrived, since a never-arriving event cannot be awaited
        // directly.
        assertFalse(server.events().toString().contains("ignored_event"));
    }

    @Test
    public void lifecycleReachesTheChannel() {
        // Cleared so the resume logged during setUp cannot satisfy the onResume check.
        ShadowLog.clear();
        controller.pause().stop().restart().start().resume();
        String channel = ShadowLog.getLogsForTag("OneSDKChannel").toString();
        for (String step : new String[] {"onPause", "onStop", "onRestart", "onResume"}) {
            assertTrue(step + " in " + channel, channel.contains(step));
        }
    }

    @Test
    public void batteryIsReportedOnChangesOfThreePointsOrMore() {
        // Levels 45, 44, 42, 80: 45 is reported first; 44 is 1 from it and dropped; 42 is 3 below
        // the last reported 45 and sent, though only 2 below 44, so the comparison is with the
        // last reported level; 80 is 38 above and sent.
        activity.RegisterBattery();
        for (int level : new int[] {45, 44, 42, 80}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        }
        // The broadcasts are only delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages().contains("battery_receiver:battery=45"));
        assertFalse(messages().contains("battery=44"));
        assertTrue(messages().contains("battery_receiver:battery=42"));
        assertTrue(messages().contains("battery_receiver:battery=80"));
        // After destroy the receiver must be gone, so level 10, 70 below the last reported 80,
        // must not appear.
        controller.pause().stop().destroy();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(messages().contains("battery=10"));
    }

    @Test
    public void memoryReportAndTrimLevelsAfterLogin() throws Exception {
        activity.SyncMemory();
        // USS, RSS and PSS must each be a run of digits.
        assertTrue(messages(), messages().matches("(?s).*memory:USS=\\d+,RSS=\\d+,PSS=\\d+.*"));
        // While logged out, trim callbacks print nothing.
        activity.Logout();
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(messages().contains("onTrimMemory"));
        login();
        // Of these levels 5 and 15 must be forwarded and 20 and 80 must not; 10 is not checked.
        for (int level : new int[] {5, 10, 15, 20, 80}) {
            activity.onTrimMemory(level);
        }
        activity.onLowMemory();
        assertTrue(messages().contains("onTrimMemory:level=5"));
        assertTrue(messages().contains("onTrimMemory:level=15"));
        assertFalse(messages().contains("onTrimMemory:level=20"));
        assertFalse(messages().contains("onTrimMemory:level=80"));
        assertTrue(messages().contains("onLowMemory"));

        // Sampling turned on twice sends one report per period, and ends with the activity.
        unity.reset();
        // Enabling twice must not start a second sampler; the 300 ms wait after the first report
        // gives a duplicate time to show.
        activity.DebugMemory(true);
        activity.DebugMemory(true);
        awaitMessage("memory:USS=");
        Thread.sleep(300);
        // Limit -1 keeps trailing empty parts, so the part count minus one is exactly the number
        // of reports even when the output ends with one.
        assertEquals(messages(), 1, messages().split("memory:USS=", -1).length - 1);
        controller.pause().stop().destroy();
        unity.reset();
        // With the buffer cleared after destroy, 1.5 s must pass with no report.
        Thread.sleep(1500);
        assertFalse(messages(), messages().contains("memory:USS="));
    }

    @Test
    public void forcedBrightnessStaysWhenTheWindowComesBack() {
        activity.BrightnessSetValue(0.3f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        // Regaining focus resets a plain value to -1, the window's system-default brightness.
        activity.onWindowFocusChanged(true);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        // A forced value wins over a later plain one and survives focus changes until
        // BrightnessRecover.
        activity.BrightnessSetValueForce(0.8f);
        activity.BrightnessSetValue(0.5f);
        activity.onWindowFocusChanged(true);
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        activity.BrightnessRecover();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void cameraAsksForThePermissionThenAnswersUnity() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        activity.TakePicture(dir.getPath(), "a.jpg", false, 64, 64, "Cam", "OnPhoto", "p1");
        // Without the permission the first call only asks for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal answers Unity with result=denied, empty path and thumb, and the caller's info
        // p1 echoed back.
        activity.onRequestPermissionsResult(PhoneCamera.REQUEST_CAMERA_PERMISSION,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(messages().contains("UnitySendMessage Cam OnPhoto result=denied,path=,thumb=,info=p1"));

        // Once granted, the next call skips the request and starts the capture intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.TakePicture(dir.getPath(), "a.jpg", false, 64, 64, "Cam", "OnPhoto", "p2");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The capture intent's EXTRA_OUTPUT URI must be writable through the content resolver; the
        // reported path is dir/a.jpg.
        try (java.io.OutputStream camera = activity.getContentResolver().openOutputStream(
                (android.net.Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            camera.write(new byte[] {1, 2, 3}); // the camera app writes through the granted URI
        }
        // thumb stays empty because the third TakePicture argument was false.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(messages().contains("result=success,path=" + new File(dir, "a.jpg").getPath() + ",thumb=,info=p2"));

        activity.TakeVideo(dir.getPath(), "v.mp4", false, "Cam", "OnVideo", "v1", 1, 720, 15);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The last TakeVideo argument becomes the intent's duration limit.
        assertEquals(15, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(messages().contains("Cam OnVideo result=cancel"));

        // true asks for a thumbnail; the test writes the video and registers a frame at time 0 so
        // MediaMetadataRetriever can return a bitmap.
        activity.TakeVideo(dir.getPath(), "v.mp4", true, "Cam", "OnVideo", "v2", 1, 720, 15);
        started = shadowOf(activity).getNextStartedActivityForResult();
        File video = new File(dir, "v.mp4");
        Files.write(video.toPath(), new byte[] {4, 5, 6});
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // The thumbnail name is "thumb_" plus the video file name plus ".jpg".
        File thumb = new File(dir, "thumb_v.mp4.jpg");
        assertTrue(messages().contains(",thumb=" + thumb.getPath() + ",info=v2"));
        assertTrue(thumb.length() > 0);
    }

    @Test
    public void localNotificationsAreScheduledFiredAndCleared() {
        activity.PushLocalNotification(60, "Energy", "full", "Notice");
        activity.PushLocalNotificationLoop(10, "Daily", "gift", "Notice", 3600);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Summing both intervals avoids depending on alarm order: 3600 * 1000 = 3600000 ms means
        // the loop alarm repeats hourly and the one-shot has interval 0.
        assertEquals(3600 * 1000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs() + shadowOf(alarms).getScheduledAlarms().get(1).getIntervalMs());
        // Firing an alarm must post one notification that opens the launcher activity and send
        // Unity an OnLocalNotification to the Notice object.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(messages().contains("UnitySendMessage Notice OnLocalNotification id="));
        // Clearing must cancel every scheduled alarm and every shown notification.
        activity.ClearLocalNotification();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cloudUploadIsSignedAndAWrongSecretIsRefused() throws Exception {
        CloudStorageServer cloud = CloudStorageServer.start();
        // The server signs checks against this key and secret pair.
        cloud.addKey("k-test", "s-test");
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[] {7, 7, 7});
        activity.InitAliYunByData(cloud.url(), "k-test", "s-test", "tok");
        activity.UploadFile("a/1.bin", file.getPath());
        // With no bucket given, the upload fails before any request.
        awaitMessage("aliyun_upload:result=fail,error=no bucket or object key");
        activity.UpLoadFileBucket("tests", "a/1.bin", file.getPath());
        awaitMessage("aliyun_upload:result=success,bucket=tests,objectKey=a/1.bin");
        // The stored object holds the file's 3 bytes under /bucket/key.
        assertEquals(3, cloud.objects().get("/tests/a/1.bin").length);
        activity.InitAliYunByData(cloud.url(), "k-test", "wrong", "tok");
        // The failure is a 403 rather than a missing bucket, so the request reached the server
        // with the bucket from UpLoadFileBucket.
        activity.UploadFile("a/2.bin", file.getPath());
        awaitMessage("objectKey=a/2.bin");
        assertTrue(messages().contains("result=fail,error=http 403 SignatureDoesNotMatch"));
    }

    @Test
    public void webPagesOpenInTheDialogAndClose() throws Exception {
        activity.StartWebView("https://www.example.com/a");
        // The dialog is shown from a posted task, so the looper must run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.example.com/a", pageOf(ShadowDialog.getLatestDialog()));
        activity.ActivitySdkSetConfig("{\"k\":1}");
        activity.OpenWebUrl("https://www.example.com/b");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals("https://www.example.com/b", pageOf(page));
        assertTrue(messages().contains("activity_sdk:open=https://www.example.com/b"));
        // Closing is synchronous: the dialog is hidden when the call returns.
        activity.CloseWebView();
        assertFalse(page.isShowing());
        activity.OpenComplianceOnWebView();
        shadowOf(Looper.getMainLooper()).idle();
        // The compliance page is loaded from the app's assets.
        assertEquals("file:///android_asset/compliance.html", pageOf(ShadowDialog.getLatestDialog()));
    }

    /**
     * Assumes the WebView is the first child of the dialog's content view; fails if the dialog is
     * not showing.
     */
    private static String pageOf(Dialog dialog) {
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void videoRecordDialogRecordsUntilStopped() {
        activity.StartVideoRecord();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RecordVideoDialog);
        // The record button is the second child of the content's first LinearLayout.
        Button button = (Button) ((LinearLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("Record", button.getText().toString());
        // The first click starts recording and relabels the button; the second stops and reports a
        // fixed path.
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        assertTrue(messages().contains("record_video:result=success,path=/sdcard/myVideo.3gp"));
    }

    @Test
    public void permissionAnswersGrantedAndDenied() {
        // The permission is not yet held, so nothing is printed until the result arrives.
        activity.CheckPermissionNew(3, Manifest.permission.RECORD_AUDIO, "t", "c", "ok", "no");
        assertFalse(messages().contains("PermissionCallback"));
        activity.onRequestPermissionsResult(OnePermissionUtil.REQUEST_CODE,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        // Fields are split by ';': request id, granted permissions, then refused ones, each
        // permission followed by a comma.
        assertTrue(messages().contains("OneSDKListener PermissionCallback 3;;android.permission.RECORD_AUDIO,;"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Already granted, so the answer is printed at once with the permission in the granted
        // field.
        activity.CheckPermissionNew(4, Manifest.permission.RECORD_AUDIO, "t", "c", "ok", "no");
        assertTrue(messages().contains("OneSDKListener PermissionCallback 4;android.permission.RECORD_AUDIO,;;"));
    }

    @Test
    public void displayModeMatchesTheFpsOrKeepsTheCurrentOne() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 60f),
                new Display.Mode(2, 720, 1600, 90f), new Display.Mode(3, 320, 470, 90f)); // the current screen is 320 wide
        // Each mode is printed as id, width, height and fps, and modes are joined by ';'.
        activity.GetDeviceDisplayModels();
        assertTrue(messages().contains("GetDeviceDisplayModels id:1,width:320,height:470,fps:60.0;id:2,width:720"));
        // Mode 3 wins over mode 2, also 90 fps, because only it matches the current 320 width.
        activity.SetDeviceFPS(90);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
        activity.SetDeviceFPS(144); // no such mode: the current one (id 0 here)
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void liveRoomOpensTakesChatAndNeedsAnAccount() throws Exception {
        // Starting before a user id is set fails with code 1.
        activity.LiveSetParams("g-test", "Tester");
        activity.LiveDoStart();
        awaitMessage("live_start:code=1,msg=no account");
        activity.LiveSetUserId("tester");
        activity.LiveDoStartByRoomId("T1");
        awaitMessage("live_start:code=0");
        activity.LiveChat("hi");
        awaitMessage("live_chat:code=0");
        activity.LiveStop();
        awaitMessage("live_stop:code=0");
        // Stopping must remove room T1 from the server.
        for (LiveServer.Room room : server.mLive.rooms()) {
            assertFalse(room.roomId.equals("T1"));
        }
        activity.LiveChat("after");
        // Chat after stopping answers code 4.
        awaitMessage("live_chat:code=4,msg=not live");
    }

    @Test
    public void hapticsGradeIsReadAndSetUnlessUnsupported() {
        // The grade reads "0" before any set.
        assertEquals("0", activity.GetHWHapticsGradeValue());
        activity.SetHWHapticsGradeValue("haptic.grade.value=3");
        assertEquals("3", activity.GetHWHapticsGradeValue());
        // A value of unsupport, even under another key, becomes what the getter returns.
        activity.SetHWHapticsGradeValue("haptic.direction.value=unsupport");
        assertEquals("unsupport", activity.GetHWHapticsGradeValue());
    }

    @Test
    public void vgbStartsOnlyOnVivoPhones() {
        // VGBInit depends on Build.MANUFACTURER: with "alpha" it logs no init line, with the
        // second value it does.
        org.robolectric.shadows.ShadowBuild.setManufacturer("alpha");
        activity.VGBInit();
        assertFalse(ShadowLog.getLogsForTag("VGBClient").toString().contains("init com.brimemex.onesdk.demo"));
        org.robolectric.shadows.ShadowBuild.setManufacturer("vivo");
        activity.VGBInit();
        assertTrue(ShadowLog.getLogsForTag("VGBClient").toString().contains("init com.brimemex.onesdk.demo"));
        activity.VGBStart();
        activity.VGBSend("fps=60");
        assertTrue(ShadowLog.getLogsForTag("VGBClient").toString().contains("send fps=60"));
        activity.VGBStop();
    }

    @Test
    public void phoneFactsReachUnity() {
        activity.SyncPhoneInfoToUnity();
        assertTrue(messages().contains("phone_info:manufacturer="));
        assertTrue(activity.CheckPackage("com.brimemex.onesdk.demo"));
        assertFalse(activity.CheckPackage("com.example.missing"));
        // IsNotch is false on the default Robolectric display; getEMUI returns the property set in
        // setUp.
        assertFalse(activity.IsNotch());
        assertEquals("EmotionUI_10.0.0", activity.getEMUI());
    }

    // ---------------- branches ----------------

    @Test
    public void aPhoneUnder1300MbIsStoppedBeforeAnyHelper() {
        // 1024 MB is under the 1300 MB floor named by the test; only create runs, which must
        // finish the activity and kill the process.
        ram(1024);
        MainActivity small = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(small.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void restartSchedulesTheActivityAndEndsTheProcess() {
        // The security manager turns System.exit into an exception so the JVM survives; allowing
        // every other permission keeps the rest of the test running.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            // ReStart must exit with status 0, caught here as the exception's message.
            activity.ReStart();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so later tests get normal exit handling even if ReStart throws
            // something else.
            System.setSecurityManager(before);
        }
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The scheduled alarm's intent must relaunch MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
