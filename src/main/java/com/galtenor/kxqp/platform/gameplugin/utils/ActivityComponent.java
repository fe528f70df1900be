package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;

/**
 * An activity or receiver of a plugin package, with its intent filters
 * ({@link PackageParser.ActivityIntentInfo}).
 */
public final class ActivityComponent {
	public final PluginPackage owner;
	public final ActivityInfo info;
	public final String className;
	public final ArrayList intents = new ArrayList();

	public ActivityComponent(PluginPackage owner, ActivityInfo info) {
		this.owner = owner;
		this.info = info;
		this.className = info.name;
	}
}
