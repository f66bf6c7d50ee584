/*
 * The start: does Unity's part and no more. Under Robolectric it builds the real MainActivity,
 * reads the script named on the command line, one call a line, and invokes each by reflection:
 *   Method arg...                 a public method of the activity
 *   full.ClassName.Method arg...  a static call
 *   @pause, @resume, @stop, @restart, @destroy, @trimMemory LEVEL, @lowMemory, @battery LEVEL,
 *   @activityResult REQUEST RESULT, @permissionResult REQUEST GRANTED(true|false) PERMISSION...,
 *   @wait MS                      drives the activity's lifecycle and callbacks
 *   @serve DIR, @makefile PATH SIZE, @partial SOURCE DEST BYTES
 *                                 a local file server (its address replaces $URL in later lines)
 *                                 and files for the downloader
 *   @manufacturer NAME, @idservice ACTION PACKAGE DESCRIPTOR ID, @oaid TYPE [late], @bind ACTION PACKAGE,
 *   @dfga                         the OAID library: the device maker, an id service registered under
 *                                 Robolectric, a fetch through AdvertiseIDImplFactory.create and
 *                                 AdvertiseIdHandler ("late": the main thread stays busy past the
 *                                 deadline), an AidlServiceManager binding, the DFGA events recorded
 *   @onesdk init|login|logout|exit, @onesdk pay PRODUCT PRICE, @onesdk role ID LEVEL NAME ZONE ZONENAME
 *                                 the OneSDK API on a plain activity, through the vivo stand-in and the
 *                                 OneSDK server stand-in (started at init); each callback is printed
 * A Context parameter of a static call gets the application; an enum parameter takes its name.
 * Arguments are split on blanks; "double quotes" keep blanks, "" is an empty string.
 * Each return value is printed, and the Unity stand-in prints every UnitySendMessage.
 */
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.server.OneSDKServer;
import com.garmeto.httpdownloader.LocalFileServer;
import com.wellevia.dfga.sdk.DfgaPlatform;
import com.wellevia.framework.base.ad.AdvertiseIDImplFactory;
import com.wellevia.framework.base.ad.AdvertiseIdHandler;
import com.wellevia.framework.base.ad.AdvertiseIdListener;
import com.wellevia.framework.base.ad.AidlServiceManager;
import com.wellevia.framework.base.ad.BaseframeworkAccessType;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class HostExample
{
    public static void main(String[] args) throws Exception
    {
        // Host runs in Robolectric's own class loader: the path goes over as a property.
        System.setProperty("host.script", args[0]);
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println("host failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host
    {
        private ActivityController<? extends Activity> controller;
        private Activity activity;
        private String url = "";

        @Test
        public void run() throws Exception
        {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script"))))
            {
                List<String> words = split(line.trim());
                if (words.isEmpty() || words.get(0).startsWith("#"))
                {
                    continue;
                }
                System.out.println("> " + line.trim());
                words.replaceAll(word -> word.replace("$URL", url));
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
                    Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                    System.out.println("threw " + cause);
                }
                idle(0);
            }
            if (controller != null)
            {
                controller.pause().stop().destroy();
            }
        }

        private Activity activity() throws Exception
        {
            if (activity == null)
            {
                Class<? extends Activity> type = Class.forName("com.brimemex.onesdk.demo.MainActivity").asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type).setup();
                activity = controller.get();
            }
            return activity;
        }

        private void drive(String name, List<String> words) throws Exception
        {
            switch (name)
            {
                case "@wait":
                    idle(Long.parseLong(words.get(0)));
                    return;
                case "@serve":
                    url = new LocalFileServer(Paths.get(words.get(0)), false).url;
                    return;
                case "@makefile":
                    byte[] bytes = new byte[Integer.parseInt(words.get(1))];
                    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
                    Files.createDirectories(Paths.get(words.get(0)).toAbsolutePath().getParent());
                    Files.write(Paths.get(words.get(0)), bytes);
                    return;
                case "@partial":
                    byte[] source = Files.readAllBytes(Paths.get(words.get(0)));
                    Files.write(Paths.get(words.get(1)), java.util.Arrays.copyOf(source, Integer.parseInt(words.get(2))));
                    return;
                case "@pause":
                    activity();
                    controller.pause();
                    return;
                case "@resume":
                    activity();
                    controller.resume();
                    return;
                case "@stop":
                    activity();
                    controller.pause().stop();
                    return;
                case "@restart":
                    activity();
                    controller.restart().start().resume();
                    return;
                case "@destroy":
                    activity();
                    controller.pause().stop().destroy();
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
                    battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
                    activity().sendBroadcast(battery);
                    return;
                case "@activityResult":
                    shadowOf(activity()).receiveResult(new Intent(), Integer.parseInt(words.get(1)), new Intent());
                    return;
                case "@permissionResult":
                    int request = Integer.parseInt(words.get(0));
                    boolean granted = Boolean.parseBoolean(words.get(1));
                    String[] permissions = words.subList(2, words.size()).toArray(new String[0]);
                    int[] results = new int[permissions.length];
                    java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (granted)
                    {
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
                    fetchAdvertiseId(BaseframeworkAccessType.valueOf(words.get(0)), words.size() > 1);
                    return;
                case "@bind":
                    bindService(words.get(0), words.get(1));
                    return;
                case "@dfga":
                    for (DfgaPlatform.Event event : DfgaPlatform.getInstance().getEvents())
                    {
                        System.out.println("dfga " + event.type + " " + event.name + " " + new java.util.TreeMap<>(event.params));
                    }
                    return;
                case "@onesdk":
                    oneSDK(words);
                    return;
                default:
                    System.out.println("unknown directive " + name);
            }
        }

        /** The OneSDK API as the game's agent calls it; answers come back on the main thread. */
        private static void oneSDK(List<String> words) throws Exception
        {
            OneSDKManagerAPI api = OneSDKManagerAPI.INSTANCE.getOneSDKAPI();
            switch (words.get(0))
            {
                case "init":
                    OneSDKServer.start();
                    api.onesdkInit(Robolectric.buildActivity(Activity.class).setup().get(), new IOneSDKAPICallback.IInitCallback()
                    {
                        public void onInitSucceed() { System.out.println("init succeeded"); }
                        public void onInitFailed(int code, String msg) { System.out.println("init failed " + code + " " + msg); }
                    }, new IOneSDKAPICallback.ILogoutCallback()
                    {
                        public void onLogoutSucceed() { System.out.println("logged out"); }
                    });
                    break;
                case "login":
                    api.onesdkLogin(new IOneSDKAPICallback.ILoginCallback()
                    {
                        public void onLoginSucceed(String userId, String token) { System.out.println("login succeeded, user " + userId); }
                        public void onLoginCancelled() { System.out.println("login cancelled"); }
                        public void onLoginFailed(int code, String msg) { System.out.println("login failed " + code + " " + msg); }
                    });
                    break;
                case "logout":
                    api.onesdkLogout();
                    break;
                case "exit":
                    api.onesdkExit(new IOneSDKAPICallback.IExitCallback()
                    {
                        public void onChannelHasExitView() { System.out.println("exit through the channel's view"); }
                        public void onNoChannelExitView() { System.out.println("exit: the game shows its own view"); }
                    });
                    break;
                case "pay":
                    api.onesdkPay(new OneSDKOrderParams().setProductId(words.get(1)).setProductName(words.get(1))
                            .setPrice(Integer.parseInt(words.get(2))).setRoleId("r1").setServerId("s1"), new IOneSDKAPICallback.IPayCallback()
                    {
                        public void onPaySucceed(String orderId) { System.out.println("paid " + orderId); }
                        public void onPayFailed(int code, String msg) { System.out.println("pay failed " + code + " " + msg); }
                        public void onPayCancelled(String orderId) { System.out.println("pay cancelled " + orderId); }
                        public void onPayUnknown(String orderId) { System.out.println("pay unknown " + orderId); }
                    });
                    break;
                case "role":
                    api.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_ENTER_SERVER, new OneSDKUserInfo().setRoleId(words.get(1))
                            .setLv(words.get(2)).setRoleName(words.get(3)).setZoneId(Integer.parseInt(words.get(4)))
                            .setZoneName(words.get(5)), new IOneSDKAPICallback.ICompleteCallback()
                    {
                        public void onComplete() { System.out.println("role info submitted"); }
                    });
                    break;
                default:
                    System.out.println("unknown OneSDK call " + words.get(0));
            }
            idle(1500);
        }

        /** A bound service for the intent (action, package) that answers the id, as a device's id service. */
        private static void registerIdService(String action, String pkg, final String descriptor, final String id)
        {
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
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setPackage(pkg), new ComponentName(pkg, pkg + ".IdService"), binder);
        }

        private static void fetchAdvertiseId(BaseframeworkAccessType type, boolean late) throws InterruptedException
        {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("provider " + AdvertiseIDImplFactory.create(app, type).getName());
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
                Thread.sleep(AdvertiseIdHandler.TIME_OUT + 500);
            }
            for (int i = 0; i < 500 && result.get() == null; i++)
            {
                idle(10);
            }
            AdvertiseIdListener.AdvertiseIdResult r = result.get();
            System.out.println(r == null ? "no result" : "result success=" + r.isSuccess() + " id=" + r.getAdvertiseID()
                    + " source=" + r.getSource() + " error=" + r.getErrorMsg());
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
            idle(300);
            System.out.println("unbound " + shadowOf(app).getUnboundServiceConnections().contains(manager));
        }

        private void call(String name, List<String> words) throws Exception
        {
            Object target;
            Class<?> type;
            String methodName;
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
                        System.out.println("returned " + value);
                    }
                    return;
                }
            }
            System.out.println("no method " + name + " taking " + words.size() + " arguments");
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object convert(Class<?> type, String word)
        {
            if (type == int.class) return Integer.parseInt(word);
            if (type == long.class) return Long.parseLong(word);
            if (type == float.class) return Float.parseFloat(word);
            if (type == double.class) return Double.parseDouble(word);
            if (type == boolean.class) return Boolean.parseBoolean(word);
            if (type == Context.class) return RuntimeEnvironment.getApplication();
            if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), word);
            return word;
        }

        /** Runs what background threads posted to the main thread, for at least the given time. */
        private static void idle(long millis) throws InterruptedException
        {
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
