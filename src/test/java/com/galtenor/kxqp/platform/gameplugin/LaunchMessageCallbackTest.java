/*
 * Drives LaunchMessageCallback with launch, service and destroy messages whose obj is a Record
 * shaped like the framework's records, and a framework Handler that logs what it finally receives.
 * The callback rewrites each record from the host's proxy components to the plugin's, passes the
 * message to that handler, then swaps or releases what the framework made, seen through the
 * Thread's mServices map and the runner's proxy pool. The last test checks HookInstrumentation's
 * onCreate.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ota.sample.game.SampleActivity;
import ota.sample.game.SampleApplication;
import ota.sample.game.SampleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * G10: framework messages as the old ActivityThread sent them, through LaunchMessageCallback, and
 * HookInstrumentation's activity creation.
 */
public class LaunchMessageCallbackTest extends PluginTestBase {

    /** The fields of the old ActivityClientRecord, CreateServiceData, ServiceArgsData and BindServiceData that the callback reads. */
    public static class Record {
        /**
         * Each record gets its own token, which keys its service in mServices and is the obj of
         * the destroy and stop messages.
         */
        public IBinder token = new Binder();
        public Intent intent;
        public ActivityInfo activityInfo;
        public Activity activity;
        public ServiceInfo info;
        public Intent args;
    }

    /** The old ActivityThread's services by token. */
    public static class Thread {
        public final Map mServices = new HashMap();
    }

    private final Thread thread = new Thread();
    private final List<String> dispatched = new ArrayList<String>();
    /**
     * Plays the framework handler: code 100 logs the launch and gives the record a fresh Activity,
     * 114 puts a StubService into mServices under the token, and any other code logs its number
     * with the record's intents or the raw obj.
     */
    private final Handler framework = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Record record = msg.obj instanceof Record ? (Record) msg.obj : null;
            if (msg.what == 100) {
                dispatched.add("launch " + record.intent.getAction() + " " + record.activityInfo.name);
                record.activity = Robolectric.buildActivity(Activity.class).get();
            } else if (msg.what == 114) {
                dispatched.add("create " + record.info.name);
                thread.mServices.put(record.token, Robolectric.buildService(StubService.class).create().get());
            } else {
                dispatched.add(msg.what + " " + (record == null ? msg.obj : record.intent + " " + record.args));
            }
        }
    };

    /**
     * The callback must report each of these messages as handled, having already passed it to the
     * framework handler, as dispatched shows.
     */
    private Record send(LaunchMessageCallback callback, int what, Record record) {
        Message msg = Message.obtain(null, what, record);
        assertTrue(callback.handleMessage(msg));
        return record;
    }

    @Test
    public void activityLaunchSwapsInThePluginActivityAndDestroyReleasesIt() throws Exception {
        loadSamplePlugin();
        LaunchMessageCallback callback = new LaunchMessageCallback(framework, thread);
        Intent original = new Intent("ota.sample.game.GO").setClassName("ota.sample.game", "ota.sample.game.SampleActivity$Task");
        Record launch = new Record();
        launch.intent = ApplicationProxy.getInstance().getActivityProxyIntent(original);
        // The callback must restore the original intent and the plugin's activity info before the
        // framework sees the launch, as the logged action and class name show.
        send(callback, 100, launch);

        assertEquals("[launch ota.sample.game.GO ota.sample.game.SampleActivity$Task]", dispatched.toString());
        assertSame(original, launch.intent);
        LaunchModeProxyPool pool = ReflectionHelpers.getField(ApplicationProxy.getInstance(), "activityProxyPool");
        assertTrue(pool.proxyByClassName.containsKey("ota.sample.game.SampleActivity$Task"));
        // Code 109 with the token releases the proxy the launch took; this message is logged as
        // dispatched index 1, so the next launch lands at index 2.
        callback.handleMessage(Message.obtain(null, 109, launch.token));
        assertNull(pool.proxyByClassName.get("ota.sample.game.SampleActivity$Task"));

        // A start that is no proxy's goes on unchanged.
        Record plain = new Record();
        plain.intent = new Intent("plain");
        plain.activityInfo = new ActivityInfo();
        plain.activityInfo.name = "Plain";
        send(callback, 100, plain);
        assertEquals("launch plain Plain", dispatched.get(2));
    }

    @Test
    public void serviceMessagesSwapInThePluginService() throws Exception {
        loadSamplePlugin();
        ApplicationProxy app = ApplicationProxy.getInstance();
        LaunchMessageCallback callback = new LaunchMessageCallback(framework, thread);
        Intent original = new Intent("ota.sample.game.SERVICE");
        Intent routed = app.toServiceProxyIntent(original);
        Record create = new Record();
        create.info = new ServiceInfo();
        create.info.name = routed.getComponent().getClassName();
        // The framework still builds the host stub, as the log shows, and the callback then
        // replaces the mServices entry under the token with the plugin's SampleService and runs
        // its onCreate.
        send(callback, 114, create);

        assertEquals("[create " + StubService.class.getName() + "]", dispatched.toString());
        assertTrue(thread.mServices.get(create.token) instanceof SampleService);
        assertTrue(SampleApplication.EVENTS.contains("SampleService onCreate"));

        Record args = new Record();
        args.args = new Intent(routed);
        // Code 115 swaps the start arguments back to the very same original intent.
        send(callback, 115, args);
        assertSame(original, args.args);
        Record bind = new Record();
        bind.intent = new Intent(routed);
        // For bind and unbind, codes 121 and 122, the record gets an intent with the original
        // action that keeps the routed intent under extra.proxy.intent.
        send(callback, 121, bind);
        assertEquals(original.getAction(), bind.intent.getAction());
        assertEquals(routed.getComponent(), ((Intent) bind.intent.getParcelableExtra("extra.proxy.intent")).getComponent());
        Record unbind = new Record();
        unbind.intent = new Intent(routed);
        send(callback, 122, unbind);
        assertEquals(original.getAction(), unbind.intent.getAction());

        // Stopping the service by token drops its routing, so the original intent no longer finds
        // a proxy.
        callback.handleMessage(Message.obtain(null, 116, create.token));
        assertNull(app.findServiceProxyIntent(original));
    }

    @Test
    public void instrumentationGivesTheActivityTheHostPackage() throws Exception {
        loadSamplePlugin();
        SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).get();
        // onCreate through HookInstrumentation leaves the host package in the base context's
        // mBasePackageName and still runs the activity's own onCreate.
        new HookInstrumentation().callActivityOnCreate(activity, null);

        assertEquals("ota.com.jgame.rad3", ReflectionHelpers.getField(activity.getBaseContext(), "mBasePackageName"));
        assertTrue(SampleApplication.EVENTS.contains("SampleActivity onCreate"));
    }
}
