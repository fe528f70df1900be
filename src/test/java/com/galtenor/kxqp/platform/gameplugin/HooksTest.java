/*
 * Checks each framework hook against a recording target: hook builds an interface Proxy over the
 * Recorder, the hook class under test wraps that proxy, and a second hook exposes the result as
 * the same interface. Every call therefore runs outer proxy, then the hook, then the inner proxy,
 * then the Recorder. Where the call's parameter layout matters, a local interface gives the hook
 * the layout it reads. Assertions read target.calls and target.args, so a dropped call shows as a
 * shorter list and a rewritten argument as a changed string.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.IContentService;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * G9: the other hooks, each as a Proxy over the framework interface, or over an interface of the
 * old call's shape where SDK 35 changed it, with a recording target.
 */
public class HooksTest extends PluginTestBase {

    /**
     * Puts a package name at index 1 of overridePendingTransition; the test shows
     * ActivityManagerProxy does not pass this call on to the target.
     */
    public interface OldActivityManager {
        void overridePendingTransition(IBinder token, String packageName, int enterAnim, int exitAnim);
    }

    public interface OldNotificationManager {
        void enqueueNotificationWithTag(String pkg, String opPkg, String tag, int id, Notification notification, int[] idOut, int userId);

        void cancelAllNotifications(String pkg, int userId);

        void cancelNotificationWithTag(String pkg, String tag, int id, int userId);
    }

    /** Calls with a package name first, last or alone, or with no arguments, as the provider, asset, clipboard and location calls have. */
    public interface PackageCalls {
        Object first(String packageName, String other);

        Object last(String other, String packageName);

        Object single(String packageName);

        /**
         * Proxy hands the hooks a null argument array for this call, and each hook must still
         * forward it.
         */
        Object none();
    }

    /**
     * Shared by every hook built in a test, so its calls and args lists hold all forwarded calls
     * in order, counted across hooks.
     */
    private final Recorder target = new Recorder();

    @Before
    public void load() throws Exception {
        // Each hook maps between the plugin's package and the host package, which it only knows
        // once the sample plugin is loaded.
        loadSamplePlugin();
    }

    @Test
    public void activityManagerCallsAreRewrittenForThePlugin() throws Throwable {
        IActivityManager am = hook(IActivityManager.class, new ActivityManagerProxy(hook(IActivityManager.class, target)));
        Intent original = new Intent("ota.sample.game.SERVICE");
        Intent plain = new Intent();
        // Argument 1 is the intent; the host intent carries the plugin intent under
        // extra.proxy.intent, and the target must receive that plugin intent object itself.
        call(am, IActivityManager.class, "publishService", 1, new Intent().putExtra("extra.proxy.intent", original));
        call(am, IActivityManager.class, "unbindFinished", 1, new Intent().putExtra("extra.proxy.intent", original));
        call(am, IActivityManager.class, "unbindFinished", 1, plain);
        assertSame(original, target.args.get(0)[1]);
        assertSame(original, target.args.get(1)[1]);
        assertSame(plain, target.args.get(2)[1]);

        String stub = ApplicationProxy.getInstance().toServiceProxyIntent(new Intent(original)).getComponent().getClassName();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("ota.com.jgame.rad3", stub);
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName("ota.com.jgame.rad3", ServiceProxy5.class.getName());
        // The hook rewrites the returned entries in place: running gets the plugin's component
        // back, while other, whose stub no plugin service was routed to, keeps its host class
        // name.
        target.answers.put("getServices", new ArrayList(Arrays.asList(running, other)));
        call(am, IActivityManager.class, "getServices");
        assertEquals(new ComponentName("ota.sample.game", "ota.sample.game.SampleService"), running.service);
        assertEquals(ServiceProxy5.class.getName(), other.service.getClassName());

        // A task of two activities with an ActivityProxy on top; after getTasks the count drops to
        // 1 and the top component keeps its class but takes the plugin's package.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 2;
        task.baseActivity = new ComponentName("ota.com.jgame.rad3", "a.GameKXQP");
        task.topActivity = new ComponentName("ota.com.jgame.rad3", ActivityProxy.class.getName());
        target.answers.put("getTasks", new ArrayList(Arrays.asList(task)));
        call(am, IActivityManager.class, "getTasks");
        assertEquals(1, task.numActivities);
        assertEquals(new ComponentName("ota.sample.game", ActivityProxy.class.getName()), task.topActivity);

        // These are recorded calls 5, 6 and 7, each carrying the plugin's package at argument 1;
        // the first two arrive with the host package, and the count of 8 shows none was dropped.
        call(am, IActivityManager.class, "getIntentSender", 1, "ota.sample.game");
        call(am, IActivityManager.class, "registerReceiver", 1, "ota.sample.game");
        call(am, IActivityManager.class, "getContentProvider", 1, "ota.sample.game");
        assertEquals("ota.com.jgame.rad3", target.args.get(5)[1]);
        assertEquals("ota.com.jgame.rad3", target.args.get(6)[1]);
        assertEquals(8, target.calls.size());

        // The call count staying at 8 shows overridePendingTransition never reaches the target.
        OldActivityManager old = hook(OldActivityManager.class, new ActivityManagerProxy(hook(OldActivityManager.class, target)));
        old.overridePendingTransition(null, "ota.sample.game", 1, 2);
        assertEquals(8, target.calls.size());

        // startService must let the target's SecurityException out as that type, not wrapped in
        // another exception, for assertThrows to match.
        IActivityManager denied = hook(IActivityManager.class, new ActivityManagerProxy(hook(IActivityManager.class, (proxy, method, args) -> {
            throw new SecurityException("denied");
        })));
        assertThrows(SecurityException.class, () -> call(denied, IActivityManager.class, "startService", 1, new Intent(original)));
    }

    @Test
    public void notificationsAreSuppressedAndCancelsMapped() {
        OldNotificationManager nm = hook(OldNotificationManager.class, new NotificationManagerProxy(hook(OldNotificationManager.class, target)));
        int[] idOut = new int[1];
        // enqueueNotificationWithTag is held back from the target yet still writes the id 7 into
        // idOut[0]; both cancels are forwarded with the host package in place of the plugin's.
        nm.enqueueNotificationWithTag("ota.sample.game", "ota.sample.game", null, 7, new Notification(), idOut, 0);
        nm.cancelAllNotifications("ota.sample.game", 0);
        nm.cancelNotificationWithTag("ota.sample.game", null, 7, 0);
        assertEquals(7, idOut[0]);
        assertEquals("[cancelAllNotifications ota.com.jgame.rad3 0, cancelNotificationWithTag ota.com.jgame.rad3 null 7 0]", target.calls.toString());
    }

    @Test
    public void contentObserverWithoutUriIsIgnored() throws Throwable {
        // The first call leaves every argument at its default, so its Uri is null and the hook
        // drops it; the second sets the Uri at index 0 and is the only recorded call.
        IContentService cs = hook(IContentService.class, new ContentObserverProxy(hook(IContentService.class, target)));
        call(cs, IContentService.class, "registerContentObserver");
        call(cs, IContentService.class, "registerContentObserver", 0, Uri.parse("content://x"));
        assertEquals(1, target.calls.size());
    }

    @Test
    public void packageArgumentsAreMapped() {
        PackageCalls provider = hook(PackageCalls.class, new ContentProviderProxy(hook(PackageCalls.class, target)));
        PackageCalls last = hook(PackageCalls.class, new LastArgPackageProxy(hook(PackageCalls.class, target)));
        PackageCalls last2 = hook(PackageCalls.class, new LastArgPackageProxy2(hook(PackageCalls.class, target)));
        PackageCalls single = hook(PackageCalls.class, new SingleArgPackageProxy(hook(PackageCalls.class, target)));
        PackageCalls plain = hook(PackageCalls.class, new ProxyInvocationHandler(hook(PackageCalls.class, target)));
        // Traced in order: first maps only its first argument, last and last2 map the last, single
        // maps a lone argument but leaves the two-argument call alone, a package other than the
        // plugin's is never changed, no-argument calls pass through, and ProxyInvocationHandler
        // forwards unchanged.
        provider.first("ota.sample.game", "ota.sample.game");
        last.last("ota.sample.game", "ota.sample.game");
        last2.last("x", "ota.sample.game");
        single.single("ota.sample.game");
        single.first("ota.sample.game", "y");
        provider.first("other", "y");
        last.none();
        last2.none();
        single.none();
        plain.single("ota.sample.game");
        assertEquals("[first ota.com.jgame.rad3 ota.sample.game, last ota.sample.game ota.com.jgame.rad3, last x ota.com.jgame.rad3, "
                + "single ota.com.jgame.rad3, first ota.sample.game y, first other y, none, none, none, single ota.sample.game]", target.calls.toString());
    }

    @Test
    public void mountMkdirsPathsAreRewritten() throws Exception {
        IBinder mount = hook(IBinder.class, new MountServiceProxy(hook(IBinder.class, target)));
        // SDK 35 has no IMountService$Stub: the old descriptor and code stand in for it here.
        ReflectionHelpers.setStaticField(MountServiceProxy.class, "descriptor", "IMountService");
        // transact below uses this code 35 and writes the same interface token, so the parcel
        // matches what the hook is set to look for.
        ReflectionHelpers.setStaticField(MountServiceProxy.class, "transactionCode", 35);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("IMountService");
        data.writeString("ota.sample.game");
        data.writeString("/sdcard/Android/data/ota.sample.game/files");
        mount.transact(35, data, null, 0);

        data.setDataPosition(0);
        data.enforceInterface("IMountService");
        assertEquals("ota.com.jgame.rad3", data.readString());
        // The package segment becomes the host package followed by gameplugins and the plugin
        // package, moving the folder under the host's data directory.
        assertEquals("/sdcard/Android/data/ota.com.jgame.rad3/gameplugins/ota.sample.game/files", data.readString());
        assertEquals(1, target.calls.size());
        // Static fields outlive the test in the shared class loader, so the descriptor is cleared
        // here.
        ReflectionHelpers.setStaticField(MountServiceProxy.class, "descriptor", null);
    }

    @Test
    public void contextHookWrapsLocationAndRedirectsExternalFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication().getBaseContext();
        ApplicationProxyBase.getHelper().hookContext(context);
        Object service = ReflectionHelpers.getField(context.getSystemService(Context.LOCATION_SERVICE), "mService");
        assertTrue(Proxy.getInvocationHandler(service) instanceof LastArgPackageProxy);

        // redirectFile is private and called by reflection; here
        // /sdcard/Android/data/ota.sample.game/cache with the given segment becomes the path
        // asserted below, the rest of the path kept.
        File redirected = ReflectionHelpers.callStaticMethod(ServiceHooker.class, "redirectFile",
                ReflectionHelpers.ClassParameter.from(File.class, new File("/sdcard/Android/data/ota.sample.game/cache")),
                ReflectionHelpers.ClassParameter.from(String.class, "ota.com.jgame.rad3/gameplugins/ota.sample.game"));
        assertEquals("/sdcard/Android/data/ota.com.jgame.rad3/gameplugins/ota.sample.game/cache", redirected.getPath());
    }
}
