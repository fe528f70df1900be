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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    protected ClassLoader loadedContextLoader;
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

    /**
     * A target that records each call as "name arg0 arg1 ..." and answers from answers by method
     * name, or with the return type's default.
     */
    protected static class Recorder implements InvocationHandler {
        public final List<String> calls = new ArrayList<String>();
        public final List<Object[]> args = new ArrayList<Object[]>();
        public final Map<String, Object> answers = new HashMap<String, Object>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] a) {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : a == null ? new Object[0] : a) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
            args.add(a);
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            return defaultOf(method.getReturnType());
        }
    }

    private static Object defaultOf(Class type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        return type == long.class ? (Object) 0L : null;
    }

    /**
     * The interface over handler, as loadPlugin installs it.
     */
    protected static <T> T hook(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler));
    }

    /**
     * Calls the first method of type named name on target, with defaults for the arguments that
     * values does not give by index (index, value, index, value ...).
     */
    protected static Object call(Object target, Class type, String name, Object... values) throws Throwable {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) {
                Class[] params = method.getParameterTypes();
                Object[] a = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    a[i] = defaultOf(params[i]);
                }
                for (int i = 0; i < values.length; i += 2) {
                    a[(Integer) values[i]] = values[i + 1];
                }
                try {
                    return method.invoke(target, a);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(name);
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
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        send(boot, 1, request);
        // loadPlugin makes the plugin's DexClassLoader the thread's context loader; on the JVM it
        // cannot serve resources, which Robolectric's window inflation asks it for.
        loadedContextLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(contextLoader);
        return boot;
    }
}
