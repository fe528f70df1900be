/*
 * Checks that starts of plugin activities are rewritten to stub classes and that a stub activity
 * hosts the plugin activity. start() hooks a Recorder behind an ActivityManagerProxy, so every
 * call passes through the proxy first, and the routed Intent is read from the recorder's
 * arguments. The pool tests read ApplicationProxy's LaunchModeProxyPool to show how stub slots per
 * launch mode are handed out and returned.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * G3: plugin activity starts routed to stub activities; G4: a stub activity hosting the plugin's.
 */
public class ActivityRoutingTest extends PluginTestBase {
    /**
     * Records each call that gets past the proxy, with its arguments.
     */
    private final Recorder target = new Recorder();

    /** Starts intent through the hooked IActivityManager and gives what reached the target. */
    private Intent start(Intent intent) throws Throwable {
        // The recorder is hooked as the inner IActivityManager, the proxy wraps it, and the result
        // is hooked again so calls can be made through the interface.
        IActivityManager am = hook(IActivityManager.class, new ActivityManagerProxy(hook(IActivityManager.class, target)));
        call(am, IActivityManager.class, "startActivity", 2, intent);
        // Reads argument 2 of the last recorded call, the position the intent was passed at; null
        // means the proxy stopped the call.
        return target.args.isEmpty() ? null : (Intent) target.args.get(target.args.size() - 1)[2];
    }

    @Test
    public void launcherIntentGoesToTheStandardStub() throws Throwable {
        loadSamplePlugin();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Intent routed = start(launcher);

        // The routed intent targets ActivityProxy and carries the plugin class and the original
        // intent as extras; the original gains an explicit component.
        assertEquals(ActivityProxy.class.getName(), routed.getComponent().getClassName());
        assertEquals("com.galtenor.kxqp.platform.gameplugin.ACTIVITY", routed.getAction());
        assertEquals("ota.sample.game.SampleActivity", routed.getStringExtra("extra.class"));
        assertSame(launcher, routed.getParcelableExtra("extra.org.intent"));
        assertEquals("ota.sample.game.SampleActivity", launcher.getComponent().getClassName());
        // Of the three flags, only NEW_TASK is kept.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, routed.getFlags());
    }

    @Test
    public void explicitAndImplicitStartsFindThePluginActivity() throws Throwable {
        loadSamplePlugin();
        // The component's package is ota.com.jgame.rad3, yet it resolves to the plugin's
        // SampleActivity$Top.
        Intent underHost = new Intent().setClassName("ota.com.jgame.rad3", "ota.com.jgame.rad3.SampleActivity$Top");
        Intent routed = start(underHost);
        // Either of the two singleTop stubs, depending on which one the pool hands out.
        assertTrue(routed.getComponent().getClassName().matches(".*\\.ActivityProxySTop[12]"));
        assertEquals("ota.sample.game.SampleActivity$Top", routed.getStringExtra("extra.class"));
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, routed.getIntExtra("extra.launchMode", 0));

        // An implicit start that is matched by its action and data against the plugin's filters.
        Intent play = new Intent("ota.sample.game.PLAY", Uri.parse("game://level/3"));
        assertEquals("ota.sample.game.SampleActivity", start(play).getStringExtra("extra.class"));
        // No plugin activity matches: the intent goes on as it was.
        Intent other = new Intent("ota.sample.game.NOTHING");
        assertSame(other, start(other));
    }

    @Test
    public void translucentThemeGetsTheTranslucentStubWhenThemeCheckIsOn() throws Throwable {
        loadSamplePlugin();
        // The translucent stub is chosen only when this check is on.
        assertTrue(ApplicationProxy.themeCheckEnabled);
        // Registers the plugin package with the shadow PackageManager so the theme lookup can find
        // its application info.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "ota.sample.game";
        plugin.applicationInfo = ApplicationProxy.pluginPackage.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
        Intent routed = start(new Intent().setClassName("ota.sample.game", "ota.sample.game.SampleActivity$Translucent")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // Unlike the launcher case, SINGLE_TOP survives here.
        assertEquals(ActivityProxyT.class.getName(), routed.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, routed.getFlags());
    }

    @Test
    public void apkInstallsAndShortcutsAreStopped() throws Throwable {
        loadSamplePlugin();
        IActivityManager am = hook(IActivityManager.class, new ActivityManagerProxy(hook(IActivityManager.class, target)));
        // Identified as an APK install by its MIME type.
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/x.apk"), "application/vnd.android.package-archive");
        // The proxy returns 0 without forwarding, both for the install and for the shortcut
        // broadcast.
        assertEquals(0, call(am, IActivityManager.class, "startActivity", 2, install));
        assertEquals(0, call(am, IActivityManager.class, "broadcastIntent", 1, new Intent("com.android.launcher.action.INSTALL_SHORTCUT")));
        assertTrue(target.calls.isEmpty());
        // Any other broadcast goes through.
        call(am, IActivityManager.class, "broadcastIntent", 1, new Intent("ota.sample.game.PING"));
        assertEquals(1, target.calls.size());
    }

    @Test
    public void launchModePoolGivesOutWhatItHoldsAndTakesSlotsBack() {
        ApplicationProxy app = ApplicationProxy.getInstance();
        LaunchModeProxyPool pool = ReflectionHelpers.getField(app, "activityProxyPool");
        // singleTask holds two slots here: a third name gets null, a name already holding a slot
        // gets the same class back, and LAUNCH_MULTIPLE gets null from this pool.
        Class first = pool.findOrAssignProxy("a.One", ActivityInfo.LAUNCH_SINGLE_TASK, true);
        Class second = pool.findOrAssignProxy("a.Two", ActivityInfo.LAUNCH_SINGLE_TASK, true);
        assertFalse(first.equals(second));
        assertNull(pool.findOrAssignProxy("a.Three", ActivityInfo.LAUNCH_SINGLE_TASK, true));
        assertSame(first, pool.findOrAssignProxy("a.One", ActivityInfo.LAUNCH_SINGLE_TASK, true));
        assertNull(pool.findOrAssignProxy("a.Four", ActivityInfo.LAUNCH_MULTIPLE, true));

        // Unregistering frees a.One's slot, which a.Three then takes.
        app.unregisterActivityProxy("a.One", ActivityInfo.LAUNCH_SINGLE_TASK);
        assertSame(first, pool.findOrAssignProxy("a.Three", ActivityInfo.LAUNCH_SINGLE_TASK, true));
    }

    @Test
    public void stubActivityHostsThePluginActivity() throws Throwable {
        loadSamplePlugin();
        Intent routed = start(new Intent().setClassName("ota.sample.game", "ota.sample.game.SampleActivity$Task"));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(routed.getComponent().getClassName()), routed).setup();
        PluginProxyActivity stub = (PluginProxyActivity) controller.get();

        Activity plugin = ReflectionHelpers.getField(stub, "pluginActivity");
        assertEquals("ota.sample.game.SampleActivity$Task", plugin.getClass().getName());
        // SDK 35's Activity.attach takes other parameters: the stub finishes instead of showing the plugin unattached.
        assertTrue(stub.isFinishing());
        // Destroying the stub frees its slot.
        controller.pause().stop().destroy();
        // Its singleTask slot is free again.
        LaunchModeProxyPool pool = ReflectionHelpers.getField(ApplicationProxy.getInstance(), "activityProxyPool");
        assertNull(pool.proxyByClassName.get("ota.sample.game.SampleActivity$Task"));
    }

    @Test
    public void stubActivityWithoutClassTakesTheFirstActivityWithAFilter() throws Exception {
        loadSamplePlugin();
        // A bare intent carries none of the routing extras.
        PluginProxyActivity stub = Robolectric.buildActivity(ActivityProxy.class, new Intent()).setup().get();
        Activity plugin = ReflectionHelpers.getField(stub, "pluginActivity");
        assertEquals("ota.sample.game.SampleActivity", plugin.getClass().getName());
    }

    @Test
    public void stubActivityWithoutPluginFinishes() {
        // No plugin is loaded in this test.
        assertTrue(Robolectric.buildActivity(ActivityProxy.class, new Intent()).create().get().isFinishing());
    }
}
