package com.galtenor.kxqp.platform.gameplugin.utils;

import dalvik.system.DexClassLoader;

/**
 * File helpers for a plugin: its class loader, and the execute bit where File.setExecutable is
 * missing (before API 9).
 */
public final class PluginFileUtils {

	/**
	 * A DexClassLoader over the plugin APK that writes optimized dex into the plugin's data folder
	 * and finds native libraries in its lib folder. Returns null when it cannot be made.
	 */
	public static ClassLoader createClassLoader(String apkPath, String dataPath, String libPath, ClassLoader parent) {
		try {
			return new DexClassLoader(apkPath, dataPath, libPath, parent);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gives the file or folder at path read and execute for all users, as chmod 755 does.
	 */
	public static void makeExecutable(String path) {
		try {
			Runtime.getRuntime().exec(new String[]{"chmod", "755", path}).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
