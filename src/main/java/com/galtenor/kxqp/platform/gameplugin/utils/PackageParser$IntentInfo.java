package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.IntentFilter;

/**
 * An intent filter read from a plugin manifest, with the label and icon that its element gives and
 * whether it carries the DEFAULT category.
 */
public class PackageParser$IntentInfo extends IntentFilter {
	public boolean hasDefault;
	public int labelRes;
	public CharSequence nonLocalizedLabel;
	public int icon;
}
