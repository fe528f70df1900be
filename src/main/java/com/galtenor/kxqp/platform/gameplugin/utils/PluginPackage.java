package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;

/**
 * A plugin APK's manifest as {@link PackageParser} reads it: the package, its application and its
 * activities, receivers ({@link ActivityComponent}), services
 * ({@link ServiceComponent}) and providers ({@link ProviderRecord}).
 */
public final class PluginPackage {
	public String packageName;
	public int versionCode;
	public String versionName;
	public int preferredOrder = 0;
	public final ApplicationInfo applicationInfo = new ApplicationInfo();
	public final ArrayList activities = new ArrayList();
	public final ArrayList receivers = new ArrayList();
	public final ArrayList services = new ArrayList();
	public final ArrayList providers = new ArrayList();

	/**
	 * A copy of the info of the activity with this class name, or null when the plugin has none.
	 */
	public final ActivityInfo getActivityInfo(String className, int flags) {
		for (int i = 0; i < activities.size(); i++) {
			ActivityComponent activity = (ActivityComponent) activities.get(i);
			if (activity.className.equals(className)) {
				return PackageParser.generateActivityInfo(activity, flags);
			}
		}
		return null;
	}

	/**
	 * A copy of the info of the service with this class name, or null when the plugin has none.
	 */
	public final ServiceInfo getServiceInfo(String className) {
		for (int i = 0; i < services.size(); i++) {
			ServiceComponent service = (ServiceComponent) services.get(i);
			if (service.info.name.equals(className)) {
				return PackageParser.generateServiceInfo(service, 0);
			}
		}
		return null;
	}
}
