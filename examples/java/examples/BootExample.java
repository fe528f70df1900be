/*
 * Drives BootService the way a host would, through a Messenger over the binder that the
 * Robolectric-built service returns from onBind. It sends a what=1 message that carries the APK
 * path and the original package name, then a what=2 message. After each send it drains the main
 * looper, so the service and the reply handler run before anything is read. Between the two sends
 * it prints the static state that ApplicationProxy holds after loading, along with the sample
 * plugin's EVENTS and the next started activity. filters reads each component's fields by
 * reflection.
 */
package examples;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galtenor.kxqp.platform.gameplugin.ApplicationProxy;
import com.galtenor.kxqp.platform.gameplugin.BootService;
import com.galtenor.kxqp.platform.gameplugin.utils.PluginPackage;
import com.galtenor.kxqp.platform.gameplugin.utils.ProviderRecord;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running a plugin: binds BootService, asks it to load the sample plugin
 * (what=1), then to exit (what=2), and prints what comes back.
 * Run: mvn -q test -Dtest=BootExample
 */
@RunWith(RobolectricTestRunner.class)
public class BootExample {

    @Test
    public void run() throws Exception {
        // The runner swaps the framework's Instrumentation; Robolectric needs its own back to
        // tear down.
        Object thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
        Object instrumentation = ReflectionHelpers.getField(thread, "mInstrumentation");
        // onBind gets an empty Intent. Messages sent to this Messenger reach the service's handler
        // in the same process, so nothing runs until the looper is idled.
        Messenger boot = new Messenger(Robolectric.buildService(BootService.class).create().get().onBind(new Intent()));
        // The reply handler is on the main looper, so replies print only while the looper is idled
        // after each send.
        Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("reply what=" + msg.what + " arg1=" + msg.arg1);
            }
        });

        Intent request = new Intent();
        // If the plugin.apk system property is unset, getProperty returns null and the extra is
        // null.
        request.putExtra("extra.apk.path", System.getProperty("plugin.apk"));
        request.putExtra("extra.orig.package", "ota.sample.game");
        // Message.obtain with a null target, what=1 and the Intent as obj; the service reads the
        // request from obj.
        Message load = Message.obtain(null, 1, request);
        load.replyTo = replies;
        boot.send(load);
        // Runs every message queued on the main looper, including the service's handling of the
        // load and any reply, before the static state is read below.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("plugin package: " + ApplicationProxy.pluginPackageName);
        PluginPackage pkg = ApplicationProxy.pluginPackage;
        // Activities, services and receivers are printed with their filters; providers are
        // ProviderRecords with no filters, so they get their own loop.
        for (ArrayList components : new ArrayList[]{pkg.activities, pkg.services, pkg.receivers}) {
            for (Object component : components) {
                System.out.println("  " + component.getClass().getSimpleName() + " " + filters(component));
            }
        }
        for (Object provider : pkg.providers) {
            System.out.println("  provider " + ((ProviderRecord) provider).providerInfo.authority);
        }
        System.out.println("plugin data folder: " + ApplicationProxy.pluginDataPath);
        System.out.println("plugin lib folder: " + ApplicationProxy.pluginLibPath);
        // Reports whether the native library exists under proxyDataDir/files after loading.
        System.out.println("native library: " + new File(ApplicationProxy.proxyDataDir, "files/libkxqpplatform.so").exists());
        System.out.println("plugin class loader: " + ApplicationProxy.pluginClassLoader);
        System.out.println("plugin events: " + ota.sample.game.SampleApplication.EVENTS);
        // Returns the next activity start that the shadow application recorded, or null if none
        // was recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started: " + started);

        // The exit request carries no obj, only what=2 and the reply Messenger.
        Message exit = Message.obtain(null, 2);
        exit.replyTo = replies;
        boot.send(exit);
        shadowOf(Looper.getMainLooper()).idle();
        // Reports whether the current process was killed while the exit message was handled.
        System.out.println("process killed: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Put back only after the exit has been handled, so the service's work ran against the
        // swapped Instrumentation.
        ReflectionHelpers.setField(thread, "mInstrumentation", instrumentation);
    }

    /**
     * Builds the component's class name followed by one bracket per filter, holding the filter's
     * first action and its priority, for example "ota.sample.game.SampleActivity
     * [ota.sample.game.PING priority 0]".
     */
    private static String filters(Object component) {
        Object info = ReflectionHelpers.getField(component, "info");
        String text = ((android.content.pm.ComponentInfo) info).name;
        for (Object filter : (ArrayList) ReflectionHelpers.getField(component, "intents")) {
            IntentFilter intentFilter = (IntentFilter) filter;
            text += " [" + intentFilter.actionsIterator().next() + " priority " + intentFilter.getPriority() + "]";
        }
        return text;
    }
}
