package com.galtenor.kxqp.platform.gameplugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ota.sample.game.SampleApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh runner: the runner's load state is static and Robolectric keeps one
 * class loader for all tests, so it is cleared before each test. The framework Instrumentation that
 * the runner swaps is put back after, for Robolectric's teardown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected final List<Message> replies = new ArrayList<Message>();
    private Object thread;
    private Object instrumentation;

    @Before
    public void resetRunner() throws Exception {
        ReflectionHelpers.setStaticField(ApplicationProxy.class, "instance", null);
        ReflectionHelpers.setStaticField(ApplicationProxyBase.class, "helper", null);
        for (String field : new String[]{"activityThread", "pluginApkPath", "pluginPackage", "pluginPackageName", "pluginClassLoader", "receiverRegistry", "proxyPackageName"}) {
            ReflectionHelpers.setStaticField(ApplicationProxyBase.class, field, null);
        }
        ApplicationProxyBase.themeCheckEnabled = false;
        SampleApplication.EVENTS.clear();
        thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
        instrumentation = ReflectionHelpers.getField(thread, "mInstrumentation");
    }

    @After
    public void restoreInstrumentation() {
        ReflectionHelpers.setField(thread, "mInstrumentation", instrumentation);
    }

    /**
     * Sends a message to a bound BootService as the platform does, and runs the main looper.
     */
    protected void send(Messenger boot, int what, Object obj) throws Exception {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        boot.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Messenger bindBootService() {
        return new Messenger(Robolectric.buildService(BootService.class).create().get().onBind(new Intent()));
    }

    /**
     * Loads the sample plugin through BootService, as the platform does.
     */
    protected Messenger loadSamplePlugin() throws Exception {
        Messenger boot = bindBootService();
        Intent request = new Intent();
        request.putExtra("extra.apk.path", System.getProperty("plugin.apk"));
        request.putExtra("extra.orig.package", "ota.sample.game");
        send(boot, 1, request);
        return boot;
    }
}
