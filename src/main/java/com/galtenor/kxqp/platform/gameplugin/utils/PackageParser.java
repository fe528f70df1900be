/*
 * Builds a PluginPackage from an APK by walking its compiled manifest once. A component tag sets
 * the current component and an intent-filter tag sets the current filter; action, category and
 * data tags fill that filter until the matching end tag clears it. Providers become
 * ProviderRecords and never take filters. The static generate methods return new info objects made
 * with copy constructors from what the package stores. bindServiceInfoFile writes the service
 * class names to a file.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a plugin APK's compiled AndroidManifest.xml into a {@link PluginPackage}, and copies the
 * infos it holds for the package manager's answers.
 */
public final class PackageParser {
	/**
	 * Namespace of the android: attributes; the manifest's package attribute has no prefix and is
	 * read with a null namespace.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * Used only in the message of the wrapped exception.
	 */
	private final String archivePath;

	public PackageParser(String archivePath) {
		this.archivePath = archivePath;
	}

	/**
	 * Opens the manifest through an AssetManager on the APK. Relative class names (".Main" or
	 * "Main") are completed with the package name.
	 */
	public final PluginPackage parsePackage(File apkFile, String codePath, DisplayMetrics metrics) {
		PluginPackage pkg = new PluginPackage();
		try {
			// The no-argument constructor and addAssetPath are not in the public SDK, so they are
			// reached by reflection.
			AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
			int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkFile.getAbsolutePath());
			// addAssetPath returns a cookie, and 0 means the APK could not be added.
			if (cookie == 0) {
				throw new IOException("cannot open " + apkFile);
			}
			XmlResourceParser parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
			ApplicationInfo app = pkg.applicationInfo;
			// Both source paths are set to codePath, not to apkFile's path.
			app.sourceDir = codePath;
			app.publicSourceDir = codePath;
			// component and filter track the open element, so child tags attach to the right
			// parent.
			Object component = null;
			IntentInfo filter = null;
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();
				if (type == XmlPullParser.END_TAG) {
					// Clearing filter keeps action, category and data tags outside a filter from
					// attaching to it.
					if (tag.equals("intent-filter")) {
						filter = null;
					} else if (tag.equals("activity") || tag.equals("receiver") || tag.equals("service") || tag.equals("provider")) {
						// Clearing component means an intent-filter that is not inside an
						// activity, receiver or service is skipped.
						component = null;
					}
					continue;
				}
				// Text, comments and other events are ignored.
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if (tag.equals("manifest")) {
					pkg.packageName = parser.getAttributeValue(null, "package");
					pkg.versionCode = parser.getAttributeIntValue(ANDROID, "versionCode", 0);
					pkg.versionName = parser.getAttributeValue(ANDROID, "versionName");
					app.packageName = pkg.packageName;
				} else if (tag.equals("uses-sdk")) {
					// targetSdkVersion falls back to minSdkVersion and then to 1; for example, a
					// tag with only minSdkVersion=9 gives 9.
					app.targetSdkVersion = parser.getAttributeIntValue(ANDROID, "targetSdkVersion",
							parser.getAttributeIntValue(ANDROID, "minSdkVersion", 1));
				} else if (tag.equals("application")) {
					// A relative name is completed with the package name; a missing name leaves
					// className and name null.
					app.className = className(pkg, parser.getAttributeValue(ANDROID, "name"));
					app.name = app.className;
					// Resource attributes read as 0 when absent.
					app.theme = parser.getAttributeResourceValue(ANDROID, "theme", 0);
					app.labelRes = parser.getAttributeResourceValue(ANDROID, "label", 0);
					app.icon = parser.getAttributeResourceValue(ANDROID, "icon", 0);
					app.logo = parser.getAttributeResourceValue(ANDROID, "logo", 0);
					app.descriptionRes = parser.getAttributeResourceValue(ANDROID, "description", 0);
				} else if (tag.equals("activity") || tag.equals("receiver")) {
					ActivityInfo info = new ActivityInfo();
					readComponent(parser, pkg, info);
					// Receivers share ActivityInfo, so they get these activity attributes too;
					// launchMode defaults to LAUNCH_MULTIPLE.
					info.launchMode = parser.getAttributeIntValue(ANDROID, "launchMode", ActivityInfo.LAUNCH_MULTIPLE);
					info.theme = parser.getAttributeResourceValue(ANDROID, "theme", 0);
					info.screenOrientation = parser.getAttributeIntValue(ANDROID, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					info.configChanges = parser.getAttributeIntValue(ANDROID, "configChanges", 0);
					// component stays set until the end tag, so the intent-filters nested inside
					// attach to it.
					component = new ActivityComponent(pkg, info);
					(tag.equals("activity") ? pkg.activities : pkg.receivers).add(component);
				} else if (tag.equals("service")) {
					ServiceInfo info = new ServiceInfo();
					readComponent(parser, pkg, info);
					component = new ServiceComponent(pkg, info);
					pkg.services.add(component);
				} else if (tag.equals("provider")) {
					ProviderInfo info = new ProviderInfo();
					readComponent(parser, pkg, info);
					info.authority = parser.getAttributeValue(ANDROID, "authorities");
					info.grantUriPermissions = parser.getAttributeBooleanValue(ANDROID, "grantUriPermissions", false);
					info.multiprocess = parser.getAttributeBooleanValue(ANDROID, "multiprocess", false);
					// A provider is never stored in component, which stays null, so an
					// intent-filter inside a provider reaches the continue below and its children
					// are skipped.
					pkg.providers.add(new ProviderRecord(info));
				} else if (tag.equals("intent-filter")) {
					if (component instanceof ActivityComponent) {
						ActivityIntentInfo intentInfo = new ActivityIntentInfo((ActivityComponent) component);
						// The filter takes its enabled flag from the activity's info.
						intentInfo.enabled = intentInfo.activity.info.enabled;
						filter = intentInfo;
						// The filter joins the component's list before its children are read; the
						// action and category tags then fill in this same object.
						intentInfo.activity.intents.add(intentInfo);
					} else if (component instanceof ServiceComponent) {
						filter = new ServiceIntentInfo((ServiceComponent) component);
						((ServiceComponent) component).intents.add(filter);
					} else {
						continue;
					}
					// Priority defaults to 0 when absent.
					filter.setPriority(parser.getAttributeIntValue(ANDROID, "priority", 0));
					filter.labelRes = parser.getAttributeResourceValue(ANDROID, "label", 0);
					// The label is either a resource id or literal text; the text is read only
					// when there is no resource id.
					if (filter.labelRes == 0) {
						filter.nonLocalizedLabel = parser.getAttributeValue(ANDROID, "label");
					}
					filter.icon = parser.getAttributeResourceValue(ANDROID, "icon", 0);
				} else if (filter != null && tag.equals("action")) {
					// The filter != null guard ignores action tags placed directly under a
					// component.
					filter.addAction(parser.getAttributeValue(ANDROID, "name"));
				} else if (filter != null && tag.equals("category")) {
					String category = parser.getAttributeValue(ANDROID, "name");
					filter.addCategory(category);
					if (Intent.CATEGORY_DEFAULT.equals(category)) {
						// hasDefault mirrors whether the DEFAULT category is present, for quick
						// checks.
						filter.hasDefault = true;
					}
				} else if (filter != null && tag.equals("data")) {
					readData(parser, filter);
				}
			}
			parser.close();
			assets.close();
		} catch (Exception e) {
			// Any failure, from reflection, a missing manifest or malformed XML, is rethrown with
			// the archive path.
			throw new RuntimeException("Unable to parse " + archivePath, e);
		}
		return pkg;
	}

	private static void readComponent(XmlResourceParser parser, PluginPackage pkg, ComponentInfo info) {
		// Fields shared by every component kind. exported defaults to false whatever filters the
		// component has.
		info.name = className(pkg, parser.getAttributeValue(ANDROID, "name"));
		info.packageName = pkg.packageName;
		// Every component's info refers to the package's single ApplicationInfo object;
		// packageName comes from the earlier manifest tag.
		info.applicationInfo = pkg.applicationInfo;
		info.enabled = parser.getAttributeBooleanValue(ANDROID, "enabled", true);
		info.exported = parser.getAttributeBooleanValue(ANDROID, "exported", false);
		info.labelRes = parser.getAttributeResourceValue(ANDROID, "label", 0);
		info.icon = parser.getAttributeResourceValue(ANDROID, "icon", 0);
	}

	/**
	 * Each attribute is checked on its own, so one data element can add a type, a scheme, an
	 * authority and a path. addDataType can throw MalformedMimeTypeException.
	 */
	private static void readData(XmlResourceParser parser, IntentInfo filter) throws Exception {
		String value = parser.getAttributeValue(ANDROID, "mimeType");
		if (value != null) {
			filter.addDataType(value);
		}
		value = parser.getAttributeValue(ANDROID, "scheme");
		if (value != null) {
			filter.addDataScheme(value);
		}
		value = parser.getAttributeValue(ANDROID, "host");
		if (value != null) {
			// When there is no port attribute, null is passed as the port.
			filter.addDataAuthority(value, parser.getAttributeValue(ANDROID, "port"));
		}
		value = parser.getAttributeValue(ANDROID, "path");
		if (value != null) {
			// Path kinds 0, 1 and 2 are PatternMatcher's literal, prefix and simple-glob kinds.
			filter.addDataPath(value, 0);
		}
		value = parser.getAttributeValue(ANDROID, "pathPrefix");
		if (value != null) {
			filter.addDataPath(value, 1);
		}
		value = parser.getAttributeValue(ANDROID, "pathPattern");
		if (value != null) {
			filter.addDataPath(value, 2);
		}
	}

	/**
	 * With package ota.sample.game, ".Main" and "Main" both become "ota.sample.game.Main", while
	 * "a.b.Main" is kept as it is.
	 */
	private static String className(PluginPackage pkg, String name) {
		if (name == null) {
			return null;
		}
		if (name.startsWith(".")) {
			return pkg.packageName + name;
		}
		return name.indexOf('.') < 0 ? pkg.packageName + "." + name : name;
	}

	/**
	 * Writes the class names of the plugin's services to its service info file, one a line.
	 */
	public final void bindServiceInfoFile(PluginPackage pkg, String path) {
		File file = new File(path);
		// path must include a parent folder; the folder is created if it does not exist.
		file.getParentFile().mkdirs();
		try {
			// FileWriter replaces any existing file. Write errors are printed and swallowed, so
			// the caller is not told.
			FileWriter writer = new FileWriter(file);
			for (int i = 0; i < pkg.services.size(); i++) {
				writer.write(((ServiceComponent) pkg.services.get(i)).info.name + "\n");
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * flags is ignored here and in the two methods below; a null argument gives null.
	 */
	public static ApplicationInfo generateApplicationInfo(PluginPackage pkg, int flags) {
		return pkg == null ? null : new ApplicationInfo(pkg.applicationInfo);
	}

	public static ActivityInfo generateActivityInfo(ActivityComponent activity, int flags) {
		return activity == null ? null : new ActivityInfo(activity.info);
	}

	public static ServiceInfo generateServiceInfo(ServiceComponent service, int flags) {
		return service == null ? null : new ServiceInfo(service.info);
	}

	/**
	 * The package's PackageInfo, with the activities, receivers, services and providers that the
	 * GET_ flags ask for.
	 */
	public static PackageInfo generatePackageInfo(PluginPackage pkg, int flags) {
		// Unlike generateApplicationInfo, pkg must not be null here.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg.packageName;
		info.versionCode = pkg.versionCode;
		info.versionName = pkg.versionName;
		info.applicationInfo = generateApplicationInfo(pkg, flags);
		// Each array is filled only when its flag is set and otherwise stays null; for example,
		// GET_ACTIVITIES | GET_SERVICES leaves receivers and providers null.
		if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
			info.activities = activityInfos(pkg.activities, flags);
		}
		if ((flags & PackageManager.GET_RECEIVERS) != 0) {
			info.receivers = activityInfos(pkg.receivers, flags);
		}
		if ((flags & PackageManager.GET_SERVICES) != 0) {
			info.services = new ServiceInfo[pkg.services.size()];
			for (int i = 0; i < info.services.length; i++) {
				info.services[i] = generateServiceInfo((ServiceComponent) pkg.services.get(i), flags);
			}
		}
		if ((flags & PackageManager.GET_PROVIDERS) != 0) {
			info.providers = new ProviderInfo[pkg.providers.size()];
			for (int i = 0; i < info.providers.length; i++) {
				// Providers are copied directly with ProviderInfo's copy constructor.
				info.providers[i] = new ProviderInfo(((ProviderRecord) pkg.providers.get(i)).providerInfo);
			}
		}
		return info;
	}

	/**
	 * Used for both activities and receivers, since both hold ActivityComponents.
	 */
	private static ActivityInfo[] activityInfos(ArrayList components, int flags) {
		ActivityInfo[] infos = new ActivityInfo[components.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = generateActivityInfo((ActivityComponent) components.get(i), flags);
		}
		return infos;
	}

	/**
	 * An intent filter read from a plugin manifest, with the label and icon that its element gives and
	 * whether it carries the DEFAULT category.
	 */
	public static class IntentInfo extends IntentFilter {
		/**
		 * Set by the parser when a DEFAULT category tag is read.
		 */
		public boolean hasDefault;
		public int labelRes;
		/**
		 * Filled only when labelRes is 0.
		 */
		public CharSequence nonLocalizedLabel;
		public int icon;
	}

	/**
	 * 
	 * 继承自IntentInfo
	 * 包含：
	 *     activity封装组件（ActivityComponent）
	 *         {@link ActivityComponent}
	 *     标识是否可用。
	 */
	public static final class ActivityIntentInfo extends IntentInfo {
		/**
		 * 所属的activity组件
		 */
		public final ActivityComponent activity;
		/**
		 * Defaults to false; the constructor does not set it.
		 */
		public boolean enabled;

		/**
		 * Constructor with ActivityComponent.
		 * @param component ActivityComponent
		 * {@link ActivityComponent}
		 */
		public ActivityIntentInfo(ActivityComponent component) {
			this.activity = component;
		}

		/**
		 * 标识activity关联组件的
		 * ActivityIntentInfo
		 * 标识符+Activity.name
		 * */
		public final String toString() {
			// Produces, for example, "ActivityIntentInfo{1b6d3586 com.example.MainActivity}", using
			// the identity hash in hex. Throws if activity or its info is null.
			StringBuilder builder = new StringBuilder();
			builder.append("ActivityIntentInfo{");
			builder.append(Integer.toHexString(System.identityHashCode(this)));
			builder.append(' ');
			builder.append(this.activity.info.name);
			builder.append('}');
			return builder.toString();
		}
	}

	/**
	 * 
	 * 继承自IntentInfo
	 * 包含：
	 *     service封装组件
	 *         {@link ServiceComponent}
	 */
	public static final class ServiceIntentInfo extends IntentInfo {
		/**
		 * 所属的service组件
		 * {@link ServiceComponent}
		 */
		public final ServiceComponent service;

		/**
		 * Constructor with ServiceComponent
		 * @param service
		 */
		public ServiceIntentInfo(ServiceComponent service) {
			this.service = service;
		}

		public final String toString() {
			// Same format as ActivityIntentInfo, for example "ServiceIntentInfo{1b6d3586
			// com.example.SyncService}". Throws if service or its info is null.
			StringBuilder builder = new StringBuilder();
			builder.append("ServiceIntentInfo{");
			builder.append(Integer.toHexString(System.identityHashCode(this)));
			builder.append(' ');
			builder.append(this.service.info.name);
			builder.append('}');
			return builder.toString();
		}
	}
}
