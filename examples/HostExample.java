/*
 * The start: does Unity's part and no more. Under Robolectric it builds the real MainActivity,
 * reads the script named on the command line, one call a line, and invokes each by reflection:
 *   Method arg...                 a public method of the activity
 *   full.ClassName.Method arg...  a static call
 *   @pause, @resume, @stop, @restart, @destroy, @trimMemory LEVEL, @lowMemory, @battery LEVEL,
 *   @activityResult RESULT (to the last activity started for a result), @permissionResult REQUEST GRANTED(true|false) PERMISSION...,
 *   @wait MS                      drives the activity's lifecycle and callbacks
 *   @serve DIR, @makefile PATH SIZE, @partial SOURCE DEST BYTES
 *                                 a local file server (its address replaces $URL in later lines)
 *                                 and files for the downloader
 *   @videoframe PATH              the camera app's part: the video at PATH gets a frame
 *   @manufacturer NAME, @idservice ACTION PACKAGE DESCRIPTOR ID, @oaid TYPE [late], @bind ACTION PACKAGE,
 *   @dfga                         the OAID library: the device maker, an id service registered under
 *                                 Robolectric, a fetch through AdvertiseIDImplFactory.create and
 *                                 AdvertiseIdHandler ("late": the main thread stays busy past the
 *                                 deadline), an AidlServiceManager binding, the DFGA events recorded
 *   @ram MB, @sysprop KEY VALUE    the device, set before the activity is built
 *   @displayModes WxH@FPS...      the display's modes, ids 1, 2, … (the current mode stays
 *                                 Robolectric's 320x470 screen, id 0)
 *   @query ORDER, @supplement ORDER TRANSNO AMOUNT
 *                                 QueryOrderTask / SupplementaryTask against the OneSDK server stand-in
 *                                 ($ORDER is the newest order it holds); each answer is printed
 *   @cloud KEYID SECRET           the cloud-storage stand-in with that key ($CLOUD is its address);
 *                                 @objects prints what it stores
 *   @alarms                       prints the scheduled alarms, fires each, prints the notifications
 *   @log TAG, @events             what the code logged under TAG since the last @log of it; the
 *                                 events the OneSDK server stand-in received
 *   @window                       prints the window's brightness and preferred display mode
 *   @dialog [BUTTON]              prints the showing dialog (and its web page), clicks the button
 * MainActivity is built at its first call, with the OneSDK server stand-in (and the live-service
 * stand-in behind it) started first.
 * A Context parameter of a static call gets the application; an enum parameter takes its name.
 * Arguments are split on blanks; "double quotes" keep blanks, "" is an empty string.
 * Each return value is printed, and the Unity stand-in prints every UnitySendMessage.
 */
import com.brimemex.onesdk.onesdkcommon.util.QueryOrderTask;
import com.brimemex.onesdk.onesdkcommon.util.QuestCallback;
import com.brimemex.onesdk.onesdkcommon.util.SupplementaryTask;
import com.brimemex.onesdk.demo.ProcessMemoryShadow;
import com.brimemex.onesdk.server.CloudStorageServer;
import com.brimemex.onesdk.server.OneSDKServer;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.garmeto.httpdownloader.LocalFileServer;
import com.wellevia.dfga.sdk.DfgaPlatform;
import com.wellevia.framework.base.ad.AdvertiseIDImplFactory;
import com.wellevia.framework.base.ad.AdvertiseIdHandler;
import com.wellevia.framework.base.ad.AdvertiseIdListener;
import com.wellevia.framework.base.ad.AidlServiceManager;
import com.wellevia.framework.base.ad.BaseframeworkAccessType;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the Host test class through JUnit so Robolectric can set up the Android environment, then
 * turns the test's outcome into the process exit code.
 */
public class HostExample
{
    /**
     * Expects the script path as the first argument; with none, args[0] throws before anything
     * runs.
     */
    public static void main(String[] args) throws Exception
    {
        // Host runs in Robolectric's own class loader: the path goes over as a property.
        System.setProperty("host.script", args[0]);
        // Host has a single @Test method, so the whole script runs inside this one call, in one
        // Robolectric sandbox.
        Result result = new JUnitCore().run(Host.class);
        // Only exceptions escaping run() land here. A failing script line is caught inside run and
        // printed as "threw", so it does not fail the test.
        for (Failure failure : result.getFailures())
        {
            System.out.println("host failed: " + failure.getTrace());
        }
        // Exits explicitly with 0 on success and 1 otherwise, rather than returning, so threads
        // still running from the script's servers do not decide when the process ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric runs this class in its sandbox, and ProcessMemoryShadow answers
     * ActivityManager's per-process memory query for every Android call made during the run.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ProcessMemoryShadow.class)
    public static class Host
    {
        private ActivityController<? extends Activity> controller;
        private Activity activity;
        private String url = "";
        private final java.util.Map<String, Integer> logged = new java.util.HashMap<>();

        @Test
        public void run() throws Exception
        {
            // The whole script is read before anything runs. Each non-blank, non-comment line is
            // echoed, has its placeholders filled in, runs, and is followed by a pass of the main
            // looper.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script"))))
            {
                List<String> words = split(line.trim());
                // A line is skipped when it has no words or its first word starts with "#".
                if (words.isEmpty() || words.get(0).startsWith("#"))
                {
                    continue;
                }
                System.out.println("> " + line.trim());
                // Every word is substituted, the directive or method name included.
                words.replaceAll(word -> word.replace("$URL", url));
                // Tested on the raw line. $ORDER becomes the id of the last order in
                // OneSDKServer's list; with orders A then B it becomes B's id, and with none an
                // empty string. OneSDKServer.start() is called here even before any activity
                // exists.
                if (line.contains("$ORDER"))
                {
                    List<OneSDKServer.Order> orders = OneSDKServer.start().orders();
                    String order = orders.isEmpty() ? "" : orders.get(orders.size() - 1).orderId;
                    words.replaceAll(word -> word.replace("$ORDER", order));
                }
                if (line.contains("$CLOUD"))
                {
                    // Like $ORDER, the cloud address is looked up only for lines that use it.
                    String cloud = CloudStorageServer.start().url();
                    words.replaceAll(word -> word.replace("$CLOUD", cloud));
                }
                // The first word picks the action and the rest are its arguments. words is
                // non-empty here, so remove(0) cannot fail.
                String name = words.remove(0);
                try
                {
                    if (name.startsWith("@"))
                    {
                        drive(name, words);
                    }
                    else
                    {
                        call(name, words);
                    }
                }
                catch (Throwable e)
                {
                    // Reflection wraps the invoked method's exception in
                    // InvocationTargetException; unwrapping prints the real cause. Catching
                    // Throwable lets the script go on after any failing line, including a missing
                    // argument's IndexOutOfBoundsException.
                    Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                    System.out.println("threw " + cause);
                }
                // Runs whatever the line posted to the main thread before the next line starts.
                idle(0);
            }
            // Finishes the lifecycle of an activity still alive at the end. After @destroy
            // controller is null, so this is skipped.
            if (controller != null)
            {
                controller.pause().stop().destroy();
            }
        }

        private Activity activity() throws Exception
        {
            if (activity == null)
            {
                OneSDKServer.start();
                // Loaded by name at run time, so the class comes from Robolectric's class loader.
                Class<? extends Activity> type = Class.forName("com.brimemex.onesdk.demo.MainActivity").asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type).setup();
                activity = controller.get();
            }
            return activity;
        }

        /**
         * Each directive reads its arguments by position, so a missing one throws and run() prints
         * it. Directives that need the activity call activity() first, which builds it if it does
         * not exist yet.
         */
        private void drive(String name, List<String> words) throws Exception
        {
            switch (name)
            {
                case "@wait":
                    idle(Long.parseLong(words.get(0)));
                    return;
                case "@serve":
                    // Only the newest server's address is kept; earlier servers keep running.
                    // Files are always served over plain HTTP here.
                    url = new LocalFileServer(Paths.get(words.get(0)), false).url;
                    return;
                case "@makefile":
                    byte[] bytes = new byte[Integer.parseInt(words.get(1))];
                    // Each byte depends only on its offset: the values 0 to 250 repeat, so a
                    // 300-byte file holds 0 to 250 and then 0 to 48. A truncated copy therefore
                    // matches the start of the full file byte for byte.
                    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
                    // Creates any missing parent folders. toAbsolutePath keeps getParent from
                    // being null for a bare file name.
                    Files.createDirectories(Paths.get(words.get(0)).toAbsolutePath().getParent());
                    Files.write(Paths.get(words.get(0)), bytes);
                    return;
                case "@videoframe":
                    // Registers a 16x9 bitmap as the frame at time 0 for that path, so reading a
                    // frame of that video yields an image.
                    ShadowMediaMetadataRetriever.addFrame(words.get(0), 0, android.graphics.Bitmap.createBitmap(16, 9, android.graphics.Bitmap.Config.ARGB_8888));
                    return;
                case "@partial":
                    byte[] source = Files.readAllBytes(Paths.get(words.get(0)));
                    // Writes the first BYTES bytes of SOURCE to DEST. If BYTES exceeds the source
                    // length, copyOf pads the copy with zero bytes.
                    Files.write(Paths.get(words.get(1)), java.util.Arrays.copyOf(source, Integer.parseInt(words.get(2))));
                    return;
                case "@pause":
                    // Called only so the activity is built and controller is set before it is
                    // used.
                    activity();
                    controller.pause();
                    return;
                case "@resume":
                    activity();
                    controller.resume();
                    return;
                case "@stop":
                    activity();
                    // Pauses first, so the activity passes through the lifecycle states in order.
                    controller.pause().stop();
                    return;
                case "@restart":
                    activity();
                    // Brings a stopped activity back through restart and start to resumed.
                    controller.restart().start().resume();
                    return;
                case "@destroy":
                    activity();
                    controller.pause().stop().destroy();
                    // With both fields cleared, the next use builds a fresh MainActivity.
                    controller = null;
                    activity = null;
                    return;
                case "@trimMemory":
                    activity().onTrimMemory(Integer.parseInt(words.get(0)));
                    return;
                case "@lowMemory":
                    activity().onLowMemory();
                    return;
                case "@battery":
                    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
                    battery.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words.get(0)));
                    // The level is out of a scale of 100, so @battery 15 reports 15%.
                    battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
                    activity().sendBroadcast(battery);
                    return;
                case "@activityResult":
                    // Takes the next recorded start-for-result. When none was recorded it is null,
                    // the println throws, and run() prints the error.
                    ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
                    System.out.println("answering request " + started.requestCode + " " + started.intent.getAction());
                    // Answers with RESULT and an empty data Intent, for the intent and request
                    // code that were recorded.
                    shadowOf(activity()).receiveResult(started.intent, Integer.parseInt(words.get(0)), new Intent());
                    return;
                case "@permissionResult":
                    int request = Integer.parseInt(words.get(0));
                    boolean granted = Boolean.parseBoolean(words.get(1));
                    String[] permissions = words.subList(2, words.size()).toArray(new String[0]);
                    int[] results = new int[permissions.length];
                    // All listed permissions get the same outcome, either granted or denied.
                    java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (granted)
                    {
                        // Granting through the application's shadow makes later permission checks
                        // agree with the result that is delivered.
                        shadowOf(activity().getApplication()).grantPermissions(permissions);
                    }
                    activity().onRequestPermissionsResult(request, permissions, results);
                    return;
                case "@manufacturer":
                    ShadowBuild.setManufacturer(words.get(0));
                    return;
                case "@idservice":
                    registerIdService(words.get(0), words.get(1), words.get(2), words.get(3));
                    return;
                case "@oaid":
                    // Any second word selects the late path, not only the word "late".
                    fetchAdvertiseId(BaseframeworkAccessType.valueOf(words.get(0)), words.size() > 1);
                    return;
                case "@bind":
                    bindService(words.get(0), words.get(1));
                    return;
                case "@dfga":
                    for (DfgaPlatform.Event event : DfgaPlatform.getInstance().getEvents())
                    {
                        // A TreeMap orders the parameters by key, so the printed output doesn't
                        // depend on map order.
                        System.out.println("dfga " + event.type + " " + event.name + " " + new java.util.TreeMap<>(event.params));
                    }
                    return;
                case "@ram":
                    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                    // Converts megabytes to bytes in long arithmetic: 2048 becomes 2147483648.
                    memory.totalMem = Long.parseLong(words.get(0)) * 1024 * 1024;
                    shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
                    return;
                case "@displayModes":
                    android.view.Display.Mode[] modes = new android.view.Display.Mode[words.size()];
                    for (int i = 0; i < modes.length; i++)
                    {
                        // "1920x1080@60" splits on x and @ into width 1920, height 1080 and 60
                        // fps. A mode's id is its position in the list plus one.
                        String[] m = words.get(i).split("[x@]");
                        modes[i] = new android.view.Display.Mode(i + 1, Integer.parseInt(m[0]), Integer.parseInt(m[1]), Float.parseFloat(m[2]));
                    }
                    ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY, modes);
                    return;
                case "@sysprop":
                    ShadowSystemProperties.override(words.get(0), words.get(1));
                    return;
                case "@query":
                    // The task answers asynchronously. 1.5 s of main-looper idling gives it time
                    // to finish and its callback time to print.
                    new QueryOrderTask(activity(), words.get(0), quest("query")).execute();
                    idle(1500);
                    return;
                case "@supplement":
                    // The three words become the OrderResultInfo's constructor arguments in the
                    // order given.
                    new SupplementaryTask(activity(), new OrderResultInfo(words.get(0), words.get(1), words.get(2)), quest("supplementary notice")).execute();
                    idle(1500);
                    return;
                case "@cloud":
                    CloudStorageServer.start().addKey(words.get(0), words.get(1));
                    return;
                case "@objects":
                    for (java.util.Map.Entry<String, byte[]> object : CloudStorageServer.start().objects().entrySet())
                    {
                        System.out.println("stored " + object.getKey() + " " + object.getValue().length + " bytes");
                    }
                    return;
                case "@alarms":
                    AlarmManager alarms = (AlarmManager) activity().getSystemService(Context.ALARM_SERVICE);
                    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
                    {
                        // The trigger time is shown relative to now, rounded to whole seconds. The
                        // interval is cut to whole seconds by integer division.
                        System.out.println("alarm in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0)
                                + " s, every " + alarm.getIntervalMs() / 1000 + " s");
                        // Each alarm is fired once, right after it is printed.
                        shadowOf(alarms).fireAlarm(alarm);
                    }
                    // Lets work posted by the fired alarms run before the notifications are read.
                    idle(0);
                    for (Notification n : shadowOf((NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                    {
                        System.out.println("notification " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                    return;
                case "@log":
                    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(words.get(0));
                    // Skips the items earlier @log calls of this tag already printed. If 3 were
                    // printed and 5 exist now, only items 3 and 4 print.
                    for (ShadowLog.LogItem item : logs.subList(logged.getOrDefault(words.get(0), 0), logs.size()))
                    {
                        System.out.println("log " + item.tag + ": " + item.msg);
                    }
                    logged.put(words.get(0), logs.size());
                    return;
                case "@events":
                    for (com.brimemex.google.gson.JsonObject event : OneSDKServer.start().events())
                    {
                        System.out.println("event " + event.get("event").getAsString() + " " + event.get("params"));
                    }
                    return;
                case "@window":
                    android.view.WindowManager.LayoutParams attributes = activity().getWindow().getAttributes();
                    System.out.println("window brightness " + attributes.screenBrightness + ", display mode " + attributes.preferredDisplayModeId);
                    return;
                case "@dialog":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    // Uses the most recently created dialog and reports it only while it is
                    // showing.
                    System.out.println(dialog == null || !dialog.isShowing() ? "no dialog showing" : "dialog " + dialog.getClass().getSimpleName()
                            + pageOf(dialog.getWindow().getDecorView()));
                    // Clicks whenever a button text is given and a dialog exists, whether or not
                    // that dialog is showing.
                    if (!words.isEmpty() && dialog != null)
                    {
                        click(dialog.getWindow().getDecorView(), words.get(0));
                    }
                    return;
                default:
                    System.out.println("unknown directive " + name);
            }
        }

        private static QuestCallback quest(final String name)
        {
            // Prints the label with the outcome, so script output tells which task answered.
            return new QuestCallback()
            {
                public void onQuestSuccess() { System.out.println(name + " succeeded"); }
                public void onQuestFailed(int code, String msg) { System.out.println(name + " failed " + code + " " + msg); }
            };
        }

        /** " page URL" of the first WebView under the view, "" when there is none. */
        private static String pageOf(android.view.View view)
        {
            // Searches depth-first, and the first child subtree that yields a page wins.
            if (view instanceof android.webkit.WebView)
            {
                return " page " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
            }
            if (view instanceof android.view.ViewGroup)
            {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                {
                    String page = pageOf(((android.view.ViewGroup) view).getChildAt(i));
                    if (!page.isEmpty()) return page;
                }
            }
            return "";
        }

        private static boolean click(android.view.View view, String text)
        {
            // Searches depth-first for a Button whose text equals the given text exactly. It
            // prints "clicked" before clicking, and a click that returns false lets the search go
            // on.
            if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText()))
            {
                System.out.println("clicked " + text);
                return view.performClick();
            }
            if (view instanceof android.view.ViewGroup)
            {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                {
                    if (click(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
                }
            }
            return false;
        }

        /** A bound service for the intent (action, package) that answers the id, as a device's id service. */
        private static void registerIdService(String action, String pkg, final String descriptor, final String id)
        {
            // Answers every transaction code the same way: it checks the interface token, which
            // throws on a mismatch, then writes a no-exception marker followed by the id string.
            Binder binder = new Binder()
            {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                {
                    data.enforceInterface(descriptor);
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
                }
            };
            // Robolectric hands this binder to any bind of an intent with exactly this action and
            // package.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setPackage(pkg), new ComponentName(pkg, pkg + ".IdService"), binder);
        }

        private static void fetchAdvertiseId(BaseframeworkAccessType type, boolean late) throws InterruptedException
        {
            Application app = RuntimeEnvironment.getApplication();
            // Prints which provider the factory picks for the access type before the fetch runs.
            System.out.println("provider " + AdvertiseIDImplFactory.create(app, type).getName());
            // The callback may run on another thread, so the result is handed over through an
            // AtomicReference.
            final java.util.concurrent.atomic.AtomicReference<AdvertiseIdListener.AdvertiseIdResult> result =
                    new java.util.concurrent.atomic.AtomicReference<>();
            AdvertiseIdHandler.getInstance().getAdvertiseID(app, type, new AdvertiseIdListener()
            {
                @Override
                public void onResult(AdvertiseIdResult r)
                {
                    result.set(r);
                }
            });
            if (late)
            {
                // Blocks the main thread past the handler's timeout, so nothing posted to it can
                // run before the deadline has passed.
                Thread.sleep(AdvertiseIdHandler.TIME_OUT + 500);
            }
            // Polls up to 500 times, idling about 10 ms each (roughly 5 s in all), and stops at
            // the first result.
            for (int i = 0; i < 500 && result.get() == null; i++)
            {
                idle(10);
            }
            AdvertiseIdListener.AdvertiseIdResult r = result.get();
            System.out.println(r == null ? "no result" : "result success=" + r.isSuccess() + " id=" + r.getAdvertiseID()
                    + " source=" + r.getSource() + " error=" + r.getErrorMsg());
            // Lets work posted after the result, such as recorded events, run before the next
            // line.
            idle(300);
        }

        private static void bindService(String action, String pkg) throws InterruptedException
        {
            Application app = RuntimeEnvironment.getApplication();
            final AidlServiceManager manager = new AidlServiceManager(new AidlServiceManager.AidlServiceConnection()
            {
                @Override
                public void bindSuccess(IBinder service)
                {
                    System.out.println("bound " + service);
                }

                @Override
                public void bindFail(String reason)
                {
                    System.out.println("bind failed: " + reason);
                }
            });
            manager.bind(app, new Intent(action).setPackage(pkg));
            // Gives the binding callbacks and any unbinding time to run on the main looper.
            idle(300);
            // Prints whether the manager itself is among the connections unbound so far.
            System.out.println("unbound " + shadowOf(app).getUnboundServiceConnections().contains(manager));
        }

        private void call(String name, List<String> words) throws Exception
        {
            Object target;
            Class<?> type;
            String methodName;
            // A dot after the first character makes the name a static call on the class before the
            // last dot; otherwise it names a public method of the activity.
            int dot = name.lastIndexOf('.');
            if (dot > 0)
            {
                target = null;
                type = Class.forName(name.substring(0, dot));
                methodName = name.substring(dot + 1);
            }
            else
            {
                target = activity();
                type = target.getClass();
                methodName = name;
            }
            // getMethods includes inherited public methods. The first match by name and argument
            // count wins, and for a static call only static methods match.
            for (Method method : type.getMethods())
            {
                if (method.getName().equals(methodName) && method.getParameterCount() == words.size()
                        && (target != null || Modifier.isStatic(method.getModifiers())))
                {
                    Class<?>[] parameters = method.getParameterTypes();
                    Object[] values = new Object[parameters.length];
                    for (int i = 0; i < parameters.length; i++)
                    {
                        values[i] = convert(parameters[i], words.get(i));
                    }
                    Object value = method.invoke(target, values);
                    if (method.getReturnType() != void.class)
                    {
                        // A method that returns null prints "returned null".
                        System.out.println("returned " + value);
                    }
                    return;
                }
            }
            // Also printed when the only methods with that name are instance methods named in a
            // static call.
            System.out.println("no method " + name + " taking " + words.size() + " arguments");
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object convert(Class<?> type, String word)
        {
            // A malformed number throws NumberFormatException, which run() prints.
            if (type == int.class) return Integer.parseInt(word);
            if (type == long.class) return Long.parseLong(word);
            if (type == float.class) return Float.parseFloat(word);
            if (type == double.class) return Double.parseDouble(word);
            // Any word other than "true" (in any case) gives false.
            if (type == boolean.class) return Boolean.parseBoolean(word);
            if (type == Context.class) return RuntimeEnvironment.getApplication();
            // Needs the exact constant name, otherwise valueOf throws IllegalArgumentException.
            if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), word);
            // Any other parameter type gets the word itself; that suits String, and other types
            // make invoke throw IllegalArgumentException.
            return word;
        }

        /** Runs what background threads posted to the main thread, for at least the given time. */
        private static void idle(long millis) throws InterruptedException
        {
            // With 0 the looper is idled twice without sleeping. With a positive time it idles
            // every 10 ms until the time has passed, and the last pass also runs what was posted
            // during the final sleep.
            long end = System.currentTimeMillis() + millis;
            do
            {
                shadowOf(Looper.getMainLooper()).idle();
                if (millis > 0)
                {
                    Thread.sleep(10);
                }
            }
            while (System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Only a plain space separates words, so runs of spaces give no empty words and tabs stay
         * inside a word. A quote toggles quoting, starts a word and is dropped, so a"b c"d becomes
         * the one word "ab cd", "" becomes an empty word, and an unclosed quote keeps the rest of
         * the line as one word.
         */
        private static List<String> split(String line)
        {
            List<String> words = new ArrayList<>();
            StringBuilder word = null;
            boolean quoted = false;
            for (char c : line.toCharArray())
            {
                if (c == '"')
                {
                    quoted = !quoted;
                    if (word == null) word = new StringBuilder();
                }
                else if (c == ' ' && !quoted)
                {
                    if (word != null) words.add(word.toString());
                    word = null;
                }
                else
                {
                    if (word == null) word = new StringBuilder();
                    word.append(c);
                }
            }
            if (word != null) words.add(word.toString());
            return words;
        }
    }
}
