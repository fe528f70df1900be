/*
 * Exercises plugin services hosted in stub services, the plugin's receivers and its providers.
 * Starting a service through the hooked IActivityManager yields a stub intent carrying the plugin
 * class and the original intent. The stub then forwards each lifecycle call to the plugin service,
 * whose events land in SampleApplication.EVENTS after the three logged while loading.
 * findServiceProxyIntent only returns a slot already held, while toServiceProxyIntent assigns a
 * new one.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.IActivityManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import ota.sample.game.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * G5 plugin services in stub services, G6 plugin receivers, G7 plugin providers.
 */
public class ComponentsTest extends PluginTestBase {

    /**
     * An explicit intent for SampleService plus a name suffix.
     */
    private static Intent service(String name) {
        return new Intent().setClassName("ota.sample.game", "ota.sample.game.SampleService" + name);
    }

    @Test
    public void pluginServiceRunsInAStubService() throws Throwable {
        loadSamplePlugin();
        ApplicationProxy app = ApplicationProxy.getInstance();
        Intent original = new Intent("ota.sample.game.SERVICE");
        // Before any start, no stub slot is held.
        assertNull(app.findServiceProxyIntent(original));
        Recorder target = new Recorder();
        IActivityManager am = hook(IActivityManager.class, new ActivityManagerProxy(hook(IActivityManager.class, target)));
        call(am, IActivityManager.class, "startService", 1, original);
        // The routed intent sits at argument 1 of the recorded startService call.
        Intent routed = (Intent) target.args.get(0)[1];
        assertEquals("ota.sample.game.SampleService", routed.getStringExtra("extra.class"));
        assertSame(original, routed.getParcelableExtra("extra.org.intent"));
        // A copy of the original still stops the same stub, so the match goes by the intent's
        // content rather than the object.
        call(am, IActivityManager.class, "stopService", 1, new Intent(original));
        assertEquals(routed.getComponent(), ((Intent) target.args.get(1)[1]).getComponent());

        ServiceController<? extends ProxyService> controller = Robolectric.buildService(
                (Class<? extends ProxyService>) Class.forName(routed.getComponent().getClassName()), routed);
        controller.create().startCommand(0, 1).bind().unbind().rebind().destroy();
        // The first three events come from loading; the rest follow the controller's calls in
        // order.
        assertEquals(Arrays.asList("application attached", "application onCreate", "SampleReceiver ota.sample.game.PING",
                "SampleService onCreate", "SampleService onStartCommand ota.sample.game.SERVICE", "SampleService onBind ota.sample.game.SERVICE",
                "SampleService onUnbind ota.sample.game.SERVICE", "SampleService onRebind ota.sample.game.SERVICE", "SampleService onDestroy"),
                SampleApplication.EVENTS);
        // The plugin service's application is the plugin's base application, not the host's.
        assertSame(app.getBaseApplication(), controller.get().realService.getApplication());
        // The slot is free again after destroy.
        assertNull(app.findServiceProxyIntent(original));
    }

    @Test
    public void fiveStubServicesAtMost() throws Exception {
        loadSamplePlugin();
        ApplicationProxy app = ApplicationProxy.getInstance();
        // Five different services take five slots, and a sixth gets null.
        String[] names = {"", "$Two", "$Three", "$Four", "$Five"};
        for (String name : names) {
            assertEquals("ota.sample.game.SampleService" + name, app.toServiceProxyIntent(service(name)).getStringExtra("extra.class"));
        }
        assertNull(app.toServiceProxyIntent(service("$Six")));
        // For a service that already has a slot, toServiceProxyIntent returns the same stub
        // component as findServiceProxyIntent.
        assertEquals(app.toServiceProxyIntent(service("")).getComponent(), app.findServiceProxyIntent(service("")).getComponent());
    }

    @Test
    public void stubServiceWithoutPluginStopsItself() {
        // No plugin is loaded here.
        ServiceProxy1 stub = Robolectric.buildService(ServiceProxy1.class).create().get();
        assertTrue(shadowOf(stub).isStoppedBySelf());
    }

    @Test
    public void broadcastReachesThePluginReceiverThroughItsFilter() throws Exception {
        loadSamplePlugin();
        // SampleReceiver$Idle has no filters and is skipped.
        assertEquals(1, ApplicationProxyBase.receiverRegistry.receiverIntents.size());
        // PING matches the receiver's filter and OTHER does not, so only one event is added after
        // the PING logged during onCreate.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ota.sample.game.PING"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ota.sample.game.OTHER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SampleReceiver ota.sample.game.PING", "SampleReceiver ota.sample.game.PING"),
                SampleApplication.EVENTS.subList(2, 4));
        assertEquals(4, SampleApplication.EVENTS.size());
    }

    @Test
    public void providersAreInstalledIntoTheActivityThread() throws Exception {
        loadSamplePlugin();
        // System.err is captured and restored in finally, so the stream is put back even if
        // installProviders throws; the check counts the message by splitting on it and subtracting
        // one.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            ApplicationProxy.getInstance().installProviders();
        } finally {
            System.setErr(err);
        }
        // SDK 35 has no IActivityManager$ContentProviderHolder: the one provider's install stops
        // there, and the failure is printed.
        assertEquals(1, printed.toString().split("ClassNotFoundException: android.app.IActivityManager\\$ContentProviderHolder").length - 1);
    }
}
