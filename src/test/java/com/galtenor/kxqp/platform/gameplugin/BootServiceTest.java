/*
 * Tests for the boot service that loads the sample plugin, driven through PluginTestBase's
 * loadSamplePlugin and send, with each reply Message collected in replies. A load is checked from
 * its first reply (what 3, arg1 the pid) through parsed components, data and lib folders, the
 * class loader, the plugin application's events and the launcher start. An exit request (what 2)
 * replies with what 4 and arg1 1 and kills the process when a plugin is loaded, and with arg1 0
 * when nothing is loaded.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Messenger;
import android.os.Process;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;

import ota.sample.game.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootServiceTest extends PluginTestBase {

    @Test
    public void loadStartsThePluginAndItsLauncherActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read before loading so the expected paths can be built from it.
        String dataDir = app.getApplicationInfo().dataDir;
        loadSamplePlugin();

        assertEquals(3, replies.get(0).what);
        assertEquals(Process.myPid(), replies.get(0).arg1);
        assertEquals("ota.sample.game", ApplicationProxy.pluginPackage.packageName);
        // All five activities declared in the sample plugin are parsed.
        assertEquals(5, ApplicationProxy.pluginPackage.activities.size());
        // Each plugin's data goes under gameplugins/<package name>.
        String pluginData = dataDir + "/gameplugins/ota.sample.game";
        assertEquals(pluginData, ApplicationProxy.pluginDataPath);
        assertTrue(new File(pluginData + "/lib").isDirectory());
        assertEquals(pluginData + "/lib", ApplicationProxy.pluginPackage.applicationInfo.nativeLibraryDir);
        assertTrue(new File(pluginData, "ota.sample.game.sinfo").isFile());
        // With no nativeLibraryDir holding the platform library, it is copied into files; the last
        // test shows the other case.
        assertTrue(new File(dataDir, "files/libkxqpplatform.so").isFile());
        assertEquals("dalvik.system.DexClassLoader", ApplicationProxy.pluginClassLoader.getClass().getName());
        assertEquals(ApplicationProxy.pluginClassLoader, loadedContextLoader);
        // Receivers are registered before the plugin's onCreate, which pings its own receiver.
        assertEquals(Arrays.asList("application attached", "application onCreate", "SampleReceiver ota.sample.game.PING"), SampleApplication.EVENTS);
        assertTrue(ApplicationProxy.getInstance().getBaseApplication() instanceof SampleApplication);

        // The plugin's launcher activity is started as a new, cleared task, scoped to the plugin's
        // package.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("ota.sample.game", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    public void exitFinishesAllAndEndsTheProcess() throws Exception {
        Messenger boot = loadSamplePlugin();
        send(boot, 2, null);

        // Reply 0 answered the load, and reply 1 answers the exit.
        assertEquals(4, replies.get(1).what);
        assertEquals(1, replies.get(1).arg1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The plugin's receiver no longer gets broadcasts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ota.sample.game.PING"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The only receiver event is the PING from onCreate during loading, so the broadcast sent
        // after exit was not received.
        assertEquals(1, SampleApplication.EVENTS.stream().filter(e -> e.startsWith("SampleReceiver")).count());
    }

    @Test
    public void exitWithNothingLoadedRepliesZeroAndKeepsTheProcess() throws Exception {
        // The boot service is bound but no plugin is loaded.
        send(bindBootService(), 2, null);

        assertEquals(4, replies.get(0).what);
        assertEquals(0, replies.get(0).arg1);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void nativeLibraryInNativeLibraryDirIsLoadedWhereItIs() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        File libDir = new File(info.dataDir, "nativelib");
        // Extracts the library from the host APK into the app's nativeLibraryDir before loading.
        ReflectUtils.extractZipEntry(info.sourceDir, libDir.getPath(), "libkxqpplatform.so");
        info.nativeLibraryDir = libDir.getPath();
        loadSamplePlugin();

        assertNotNull(ApplicationProxy.pluginPackage);
        // No copy is made into files when the library is already in nativeLibraryDir.
        assertFalse(new File(info.dataDir, "files/libkxqpplatform.so").exists());
        assertTrue(SampleApplication.EVENTS.contains("application onCreate"));
    }
}
