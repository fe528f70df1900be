/*
 * Patches framework objects inside the process through reflection. hookContext wraps the
 * LocationManager binder of a Context in a dynamic proxy built from LastArgPackageProxy. When the
 * Context is a ContextImpl, it also rewrites its cached external storage directories so they point
 * under the plugin path. hookContentProviders wraps each IContentProvider held in an
 * ActivityThread's provider map in a ContentProviderProxy. The constructor stores ServiceManager's
 * binder cache in a static field shared with getServiceBinder. That method falls back to
 * IServiceManager.getService through a lazily cached service manager object.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.content.Context;
import android.location.LocationManager;
import android.os.IBinder;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 系统服务、外部存储目录以及内容提供者相关的Hook逻辑。
 */
@SuppressWarnings("rawtypes")
public final class ServiceHooker {
	/**
	 * service cache
	 */
	static Map serviceCache;
	/**
	 * Filled on the first successful getServiceManager call and shared by every instance.
	 */
	private static Object serviceManager;
	final ContextHolder helper;
	/**
	 * The dynamic proxies below are defined in this loader.
	 */
	final ClassLoader classLoader = this.getClass().getClassLoader();

	/**
	 * constructor, reads the binder cache of ServiceManager
	 */
	public ServiceHooker() {
		// Each construction overwrites this static field for every user. If sCache cannot be read
		// it becomes null, and getServiceBinder then always asks the service manager.
		serviceCache = (Map) ReflectUtils.getStaticFieldValue("android.os.ServiceManager", "sCache");
		this.helper = new ContextHolder();
	}

	/**
	 * 先从缓存中查找服务的Binder，找不到时通过IServiceManager获取。
	 */
	static IBinder getServiceBinder(String name) {
		// A cache miss, or no cache at all, falls through to a reflective getService. Reflection
		// failures are printed and give null.
		IBinder binder = null;
		if (serviceCache != null) {
			binder = (IBinder) serviceCache.get(name);
		}
		if (binder == null) {
			try {
				Class cls = Class.forName("android.os.IServiceManager");
				Method method = cls.getDeclaredMethod("getService", String.class);
				method.setAccessible(true);
				binder = (IBinder) method.invoke(getServiceManager(), name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return binder;
	}

	/**
	 * 路径中不含插件路径时，将插件包名替换为插件路径。
	 */
	private static File redirectFile(File file, String pluginPath) {
		String path = file.getAbsolutePath();
		// A path that already contains pluginPath past its first character is left alone, which
		// keeps repeated hooks from nesting the package name again. For example, with pluginPath
		// "com.host/gameplugins/com.p", "/storage/Android/data/com.p/files" becomes
		// "/storage/Android/data/com.host/gameplugins/com.p/files".
		if (path.indexOf(pluginPath) <= 0) {
			path = path.replace(ApplicationProxy.pluginPackageName, pluginPath);
			file = new File(path);
		}
		return file;
	}

	private static Object getServiceManager() {
		// A failed lookup leaves the field null, so the next call tries again.
		if (serviceManager != null) {
			return serviceManager;
		} else {
			try {
				Class cls = Class.forName("android.os.ServiceManager");
				Method methodGetManager = cls.getDeclaredMethod("getIServiceManager");
				methodGetManager.setAccessible(true);
				serviceManager = methodGetManager.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serviceManager;
	}

	@SuppressWarnings("unchecked")
	public final void hookContext(Context context) {
		// The location hook needs a non-null context and SDK 16 or later; the directory rewrite
		// below runs on every SDK.
		boolean hookLocation = context != null && ReflectUtils.sdkInt >= 16;
		if (hookLocation) {
			// 代理定位服务
			try {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// mService is swapped for a proxy that implements ILocationManager and delegates
				// to the original through LastArgPackageProxy. Any reflection failure is printed
				// and leaves the manager untouched.
				Object service = ReflectUtils.getFieldValue(locationManager, "mService");
				Class[] interfaces = new Class[]{Class.forName("android.location.ILocationManager")};
				service = Proxy.newProxyInstance(this.classLoader, interfaces, new LastArgPackageProxy(service));
				ReflectUtils.setFieldValue(locationManager, "mService", service);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 将外部存储相关目录重定向到插件路径
		if (context != null) {
			try {
				Class clsContextImpl = Class.forName("android.app.ContextImpl");
				// Any context that is not a ContextImpl returns here. If ContextImpl cannot be
				// loaded, the check is skipped and the rewrite goes ahead.
				if (!clsContextImpl.isInstance(context)) {
					return;
				}
			} catch (Exception e) {
				// 无法判断时继续处理
			}
			// The getters run before the fields are read so ContextImpl has a chance to fill its
			// cached directory fields. Fields that do not exist on this platform are read quietly
			// as null.
			if (ReflectUtils.sdkInt > 10) {
				context.getObbDir();
			}
			context.getExternalCacheDir();
			context.getExternalFilesDir(null);
			File obbFile = (File) ReflectUtils.getFieldValue(context, "mObbDir", true);
			File mExternalFilesFile = (File) ReflectUtils.getFieldValue(context, "mExternalFilesDir", true);
			File mExternalCacheFile = (File) ReflectUtils.getFieldValue(context, "mExternalCacheDir", true);
			File[] mExternalObbFiles = (File[]) ReflectUtils.getFieldValue(context, "mExternalObbDirs", true);
			File[] mExternalFilesFiles = (File[]) ReflectUtils.getFieldValue(context, "mExternalFilesDirs", true);
			File[] mExternalCacheFiles = (File[]) ReflectUtils.getFieldValue(context, "mExternalCacheDirs", true);
			String pluginPath = ReflectUtils.getPluginPath(ApplicationProxy.proxyPackageName, ApplicationProxy.pluginPackageName);

			if (obbFile != null) {
				obbFile = redirectFile(obbFile, pluginPath);
				ReflectUtils.setFieldValue(context, "mObbDir", obbFile, true);
			}
			if (mExternalFilesFile != null) {
				mExternalFilesFile = redirectFile(mExternalFilesFile, pluginPath);
				ReflectUtils.setFieldValue(context, "mExternalFilesDir", mExternalFilesFile, true);
			}
			if (mExternalCacheFile != null) {
				mExternalCacheFile = redirectFile(mExternalCacheFile, pluginPath);
				ReflectUtils.setFieldValue(context, "mExternalCacheDir", mExternalCacheFile, true);
			}
			// The arrays are rewritten in place. Each field still refers to the same array object,
			// so no setFieldValue call is needed for them.
			if (mExternalObbFiles != null) {
				for (int i = 0; i < mExternalObbFiles.length; i++) {
					mExternalObbFiles[i] = redirectFile(mExternalObbFiles[i], pluginPath);
				}
			}
			if (mExternalFilesFiles != null) {
				for (int i = 0; i < mExternalFilesFiles.length; i++) {
					mExternalFilesFiles[i] = redirectFile(mExternalFilesFiles[i], pluginPath);
				}
			}
			if (mExternalCacheFiles != null) {
				for (int i = 0; i < mExternalCacheFiles.length; i++) {
					mExternalCacheFiles[i] = redirectFile(mExternalCacheFiles[i], pluginPath);
				}
			}
			if (ReflectUtils.sdkInt > 10) {
				context.getObbDir();
			}
			context.getExternalCacheDir();
			context.getExternalFilesDir(null);
		}
	}

	/**
	 * @param activityThread
	 */
	final void hookContentProviders(Object activityThread) {
		// Runs only on SDK 18 or later. Each provider record whose mProvider is an
		// IContentProvider has it replaced by a proxy, and an exception at any entry stops the
		// remaining entries.
		if (activityThread != null && ReflectUtils.sdkInt >= 18) {
			try {
				Class clsIContentProvider = Class.forName("android.content.IContentProvider");
				Map providerMap = (Map) ReflectUtils.getFieldValue(activityThread, "mProviderMap");
				if (providerMap != null) {
					Iterator iterator = providerMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry entry = (Entry) iterator.next();
						Object providerRecord = entry.getValue();
						if (providerRecord != null) {
							Object provider = ReflectUtils.getFieldValue(providerRecord, "mProvider");
							ReflectUtils.getFieldValue(entry.getKey(), "authority");
							// 判断是否是IContentProvider
							if (clsIContentProvider.isInstance(provider)) {
								Object proxyProvider = Proxy.newProxyInstance(this.classLoader, new Class[]{clsIContentProvider}, new ContentProviderProxy(provider));
								ReflectUtils.setFieldValue(providerRecord, "mProvider", proxyProvider);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
