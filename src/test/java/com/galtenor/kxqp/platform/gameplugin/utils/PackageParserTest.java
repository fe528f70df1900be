/*
 * Parses the sample plugin's APK with PackageParser for each test instance and checks the
 * PluginPackage it builds: package and application data, each component list in manifest order
 * with its attributes and intent filters, and the lookups by class name, which hand out copies.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sample plugin's manifest as PackageParser reads it, and PluginPackage's lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageParserTest {
    private final String path = System.getProperty("plugin.apk");
    /**
     * The path serves both as the file to parse and as the source directory recorded in
     * applicationInfo.
     */
    private final PluginPackage pkg = new PackageParser(path).parsePackage(new File(path), path, new DisplayMetrics());

    /**
     * Activities are indexed in manifest order.
     */
    private ActivityComponent activity(int index) {
        return (ActivityComponent) pkg.activities.get(index);
    }

    @Test
    public void manifestIsReadWithItsComponentsAndFilters() {
        assertEquals("ota.sample.game", pkg.packageName);
        assertEquals("1.3", pkg.versionName);
        assertEquals(19, pkg.applicationInfo.targetSdkVersion);
        assertEquals(path, pkg.applicationInfo.sourceDir);
        // ".Name", "Name" and full names all end up full.
        assertEquals("ota.sample.game.SampleApplication$Inherited", pkg.applicationInfo.className);
        assertEquals("ota.sample.game.SampleActivity", activity(0).className);
        assertEquals("ota.sample.game.SampleActivity$Translucent", activity(1).className);
        assertEquals("ota.sample.game.SampleActivity$Top", activity(2).className);
        // The theme attribute resolves to the platform's translucent theme.
        assertEquals(android.R.style.Theme_Translucent, activity(1).info.getThemeResource());

        ActivityInfo main = activity(0).info;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.screenOrientation);
        assertEquals(ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_KEYBOARD_HIDDEN, main.configChanges);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity(1).info.screenOrientation);
        // Launch modes of activities 0 to 4: standard for the first two, then singleTop,
        // singleTask and singleInstance.
        int[] modes = {0, 0, ActivityInfo.LAUNCH_SINGLE_TOP, ActivityInfo.LAUNCH_SINGLE_TASK, ActivityInfo.LAUNCH_SINGLE_INSTANCE};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(modes[i], activity(i).info.launchMode);
        }

        PackageParser.ActivityIntentInfo launcher = (PackageParser.ActivityIntentInfo) activity(0).intents.get(0);
        PackageParser.ActivityIntentInfo play = (PackageParser.ActivityIntentInfo) activity(0).intents.get(1);
        // The launcher filter has no DEFAULT category, while the play filter has it along with the
        // game scheme, the level host and priority 5.
        assertTrue(launcher.enabled && launcher.hasCategory(Intent.CATEGORY_LAUNCHER) && !launcher.hasDefault);
        assertEquals(5, play.getPriority());
        assertTrue(play.hasDefault && play.hasDataScheme("game"));
        assertEquals("level", play.getDataAuthority(0).getHost());
        assertEquals(0, activity(1).intents.size());

        ServiceComponent service = (ServiceComponent) pkg.services.get(0);
        assertEquals("ota.sample.game.SERVICE", ((PackageParser.ServiceIntentInfo) service.intents.get(0)).getAction(0));
        assertEquals(6, pkg.services.size());
        // Receivers are parsed as ActivityComponent, like activities, and keep their filter
        // priority.
        ActivityComponent receiver = (ActivityComponent) pkg.receivers.get(0);
        assertEquals(7, ((PackageParser.IntentInfo) receiver.intents.get(0)).getPriority());
        assertEquals(2, pkg.receivers.size());
        ProviderRecord provider = (ProviderRecord) pkg.providers.get(0);
        assertEquals("ota.sample.game.provider", provider.providerInfo.authority);
        // The provider keeps exported false.
        assertFalse(provider.providerInfo.exported);
    }

    @Test
    public void lookupsGiveCopiesByClassName() {
        // Lookups return a new ActivityInfo, so changing it leaves the parsed one intact; a class
        // of the other component kind yields null.
        ActivityInfo top = pkg.getActivityInfo("ota.sample.game.SampleActivity$Top", 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, top.launchMode);
        assertNotSame(activity(2).info, top);
        top.name = "changed";
        assertEquals("ota.sample.game.SampleActivity$Top", activity(2).info.name);
        assertNull(pkg.getActivityInfo("ota.sample.game.SampleService", 0));
        assertEquals("ota.sample.game.SampleService$Two", pkg.getServiceInfo("ota.sample.game.SampleService$Two").name);
        assertNull(pkg.getServiceInfo("ota.sample.game.SampleActivity"));
    }
}
