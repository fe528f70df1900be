package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.pm.ServiceInfo;

import java.util.ArrayList;

/**
 * A service of a plugin package, with its intent filters ({@link PackageParser.ServiceIntentInfo}).
 */
public final class ServiceComponent {
	public final PluginPackage owner;
	public final ServiceInfo info;
	public final ArrayList intents = new ArrayList();

	public ServiceComponent(PluginPackage owner, ServiceInfo info) {
		this.owner = owner;
		this.info = info;
	}
}
