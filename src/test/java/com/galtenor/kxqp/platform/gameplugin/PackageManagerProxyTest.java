/*
 * Checks that PackageManagerProxy answers package, component and intent queries about the sample
 * plugin from its parsed manifest without calling the package manager, and forwards everything
 * else to a recording target. The hook is built before each test over OldPackageManager, whose
 * parameter layout is the one the proxy reads. Argument rewriting is checked through the recorded
 * call strings.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * G8: the package manager answers for the plugin, through PackageManagerProxy over
 * IPackageManager's calls in the shape that the code was written for.
 */
public class PackageManagerProxyTest extends PluginTestBase {

    /** IPackageManager's calls as the code reads them (SDK 35 has long flags and list slices). */
    public interface OldPackageManager {
        ApplicationInfo getApplicationInfo(String packageName, int flags, int userId);

        ActivityInfo getActivityInfo(ComponentName component, int flags, int userId);

        PackageInfo getPackageInfo(String packageName, int flags, int userId);

        List queryIntentActivities(Intent intent, String resolvedType, int flags, int userId);

        List queryIntentReceivers(Intent intent, String resolvedType, int flags, int userId);

        List queryIntentServices(Intent intent, String resolvedType, int flags, int userId);

        ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId);

        ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int userId);

        /**
         * Returns Object because the answer here is a Slice whose mList the proxy fills.
         */
        Object getInstalledPackages(int flags, int userId);

        int checkPermission(String permission, String packageName);

        String getInstallerPackageName(String packageName);

        void setApplicationEnabledSetting(String packageName, int state, int flags, int userId, String callingPackage);
    }

    /** The list slice that getInstalledPackages answers with from SDK 18. */
    public static class Slice {
        public final List mList = new ArrayList();
    }

    private final Recorder target = new Recorder();
    private OldPackageManager pm;

    @Before
    public void hookPackageManager() throws Exception {
        loadSamplePlugin();
        pm = hook(OldPackageManager.class, new PackageManagerProxy(hook(OldPackageManager.class, target)));
    }

    @Test
    public void infosOfThePluginComeFromItsManifest() {
        // Plugin queries come from the manifest, and a null package name is answered as the
        // plugin's too.
        assertEquals("ota.sample.game.SampleApplication$Inherited", pm.getApplicationInfo("ota.sample.game", 0, 0).className);
        assertEquals("ota.sample.game.SampleApplication$Inherited", pm.getApplicationInfo(null, 0, 0).className);
        // The component names the host package with a plugin class, and the lookup still finds the
        // plugin activity by class name.
        ActivityInfo top = pm.getActivityInfo(new ComponentName("ota.com.jgame.rad3", "ota.sample.game.SampleActivity$Top"), 0, 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, top.launchMode);
        // Only the asked-for lists are filled: five activities and six services, and no receivers
        // since GET_RECEIVERS is not set.
        PackageInfo info = pm.getPackageInfo("ota.sample.game", PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES, 0);
        assertEquals(5, info.activities.length);
        assertEquals(6, info.services.length);
        assertNull(info.receivers);
        assertEquals(3, info.versionCode);
        // With flags Integer.MIN_VALUE the answer carries the host package name instead.
        assertEquals("ota.com.jgame.rad3", pm.getPackageInfo("ota.sample.game", Integer.MIN_VALUE, 0).packageName);
        assertEquals(0, target.calls.size());

        // Other packages and unknown classes go to the package manager.
        target.answers.put("getApplicationInfo", new ApplicationInfo());
        assertSame(target.answers.get("getApplicationInfo"), pm.getApplicationInfo("other", 0, 0));
        assertNull(pm.getActivityInfo(new ComponentName("ota.sample.game", "ota.sample.game.Missing"), 0, 0));
        assertNull(pm.getPackageInfo("com.android.vending", 0, 0));
        pm.getPackageInfo("other", 0, 0);
        assertEquals("[getApplicationInfo other 0 0, getActivityInfo ComponentInfo{ota.sample.game/ota.sample.game.Missing} 0 0, getPackageInfo other 0 0]",
                target.calls.toString());
    }

    @Test
    public void intentsResolveOverThePluginComponents() {
        Intent play = new Intent("ota.sample.game.PLAY", Uri.parse("game://level/1"));
        List<ResolveInfo> activities = pm.queryIntentActivities(play, null, 0, 0);
        assertEquals("ota.sample.game.SampleActivity", activities.get(0).activityInfo.name);
        // priority comes from the matching filter, which is only attached when GET_RESOLVED_FILTER
        // is passed.
        assertEquals(5, activities.get(0).priority);
        assertNull(activities.get(0).filter);
        assertEquals("ota.sample.game.PLAY", ((ResolveInfo) pm.queryIntentActivities(play, null, PackageManager.GET_RESOLVED_FILTER, 0).get(0)).filter.getAction(0));
        assertEquals("ota.sample.game.SampleActivity", pm.resolveIntent(play, null, PackageManager.MATCH_DEFAULT_ONLY, 0).activityInfo.name);
        assertEquals("ota.sample.game.SampleReceiver", ((ResolveInfo) pm.queryIntentReceivers(new Intent("ota.sample.game.PING"), null, 0, 0).get(0)).activityInfo.name);
        Intent service = new Intent("ota.sample.game.SERVICE");
        assertEquals("ota.sample.game.SampleService", ((ResolveInfo) pm.queryIntentServices(service, null, 0, 0).get(0)).serviceInfo.name);
        assertEquals("ota.sample.game.SampleService", pm.resolveService(service, null, 0, 0).serviceInfo.name);
        // None of these resolutions reach the target.
        assertEquals(0, target.calls.size());

        // The MAIN filter has no DEFAULT category; another scheme or another package matches nothing.
        pm.resolveIntent(new Intent(Intent.ACTION_MAIN), null, PackageManager.MATCH_DEFAULT_ONLY, 0);
        pm.queryIntentActivities(new Intent("ota.sample.game.PLAY", Uri.parse("http://level/1")), null, 0, 0);
        pm.queryIntentServices(new Intent("ota.sample.game.SERVICE").setPackage("other"), null, 0, 0);
        // Each miss falls through to the target, one call apiece.
        assertEquals(3, target.calls.size());
    }

    @Test
    public void packageNamesAreMappedAndInstalledPackagesListThePlugin() {
        Slice slice = new Slice();
        target.answers.put("getInstalledPackages", slice);
        assertSame(slice, pm.getInstalledPackages(0, 0));
        // The plugin's PackageInfo is added to the slice the target returned, and that same slice
        // comes back.
        assertEquals("ota.sample.game", ((PackageInfo) slice.mList.get(0)).packageName);
        pm.checkPermission("android.permission.INTERNET", "ota.sample.game");
        pm.getInstallerPackageName("ota.sample.game");
        pm.setApplicationEnabledSetting("x", 1, 0, 0, "ota.sample.game");
        pm.getInstallerPackageName("other");
        // The permission check, the installer lookup and setApplicationEnabledSetting's calling
        // package all arrive with the host package, while x and other pass through unchanged.
        assertEquals("[getInstalledPackages 0 0, checkPermission android.permission.INTERNET ota.com.jgame.rad3, getInstallerPackageName ota.com.jgame.rad3, "
                + "setApplicationEnabledSetting x 1 0 0 ota.com.jgame.rad3, getInstallerPackageName other]", target.calls.toString());
    }
}
