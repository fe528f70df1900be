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
	private static Object serviceManager;
	final ContextHolder helper;
	final ClassLoader classLoader = this.getClass().getClassLoader();

	/**
	 * constructor, reads the binder cache of ServiceManager
	 */
	public ServiceHooker() {
		// Reads ServiceManager's static binder cache. The field is static, so each new instance
		// overwrites it for all callers. If the read fails it stays null and every lookup goes to
		// IServiceManager.
		serviceCache = (Map) ReflectUtils.getStaticFieldValue("android.os.ServiceManager", "sCache");
		this.helper = new ContextHolder();
	}

	/**
	 * 先从缓存中查找服务的Binder，找不到时通过IServiceManager获取。
	 */
	static IBinder getServiceBinder(String paramString) {
		IBinder localIBinder = null;
		if (serviceCache != null) {
			localIBinder = (IBinder) serviceCache.get(paramString);
		}
		// On a cache miss, or with no cache, the binder is fetched from IServiceManager. Any
		// reflective failure is logged and null is returned; nothing is thrown.
		if (localIBinder == null) {
			try {
				Class cls = Class.forName("android.os.IServiceManager");
				Method method = cls.getDeclaredMethod("getService", String.class);
				method.setAccessible(true);
				localIBinder = (IBinder) method.invoke(getServiceManager(), paramString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localIBinder;
	}

	/**
	 * 路径中不含插件路径时，将插件包名替换为插件路径。
	 */
	private static File redirectFile(File paramFile, String paramString) {
		String str = paramFile.getAbsolutePath();
		// Rewrites only when pluginPath does not appear after index 0. replace swaps every
		// occurrence of the plugin package name. With proxy "p" and plugin "g",
		// "/sdcard/Android/data/g/files" becomes "/sdcard/Android/data/p/gameplugins/g/files".
		if (str.indexOf(paramString) <= 0) {
			str = str.replace(ApplicationProxy.pluginPackageName, paramString);
			paramFile = new File(str);
		}
		return paramFile;
	}

	private static Object getServiceManager() {
		// The IServiceManager is cached after the first successful lookup. After a failure it
		// stays null, so the next call tries again.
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
		// The location hook runs only with a non-null context on SDK 16 or later.
		boolean hookLocation = context != null && ReflectUtils.sdkInt >= 16;
		if (hookLocation) {
			// 代理定位服务
			try {
				LocationManager localLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Object service = ReflectUtils.getFieldValue(localLocationManager, "mService");
				ClassLoader loader = this.classLoader;
				Class[] arrayOfClass1 = new Class[1];
				arrayOfClass1[0] = Class.forName("android.location.ILocationManager");
				// The LocationManager keeps working through a proxy that wraps its original
				// mService. If this fails, the original binder is left in place.
				service = Proxy.newProxyInstance(loader, arrayOfClass1, new LastArgPackageProxy(service));
				ReflectUtils.setFieldValue(localLocationManager, "mService", service);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 将外部存储相关目录重定向到插件路径
		if (context != null) {
			try {
				Class clsContextImpl = Class.forName("android.app.ContextImpl");
				// Only ContextImpl holds the directory fields read below, so other contexts return
				// here. If the class cannot be looked up, processing goes on.
				if (!clsContextImpl.isInstance(context)) {
					return;
				}
			} catch (Exception e) {
				// 无法判断时继续处理
			}
			// Calling the getters first makes ContextImpl fill its cached directory fields, so the
			// reads below find values. getObbDir exists only from API 11.
			if (ReflectUtils.sdkInt > 10) {
				context.getObbDir();
			}
			context.getExternalCacheDir();
			context.getExternalFilesDir(null);
			// Passing true keeps quiet about fields this platform version does not have. Those
			// reads return null and are skipped.
			File localObbFile = (File) ReflectUtils.getFieldValue(context, "mObbDir", true);
			File mExternalFilesFile = (File) ReflectUtils.getFieldValue(context, "mExternalFilesDir", true);
			File mExternalCacheFile = (File) ReflectUtils.getFieldValue(context, "mExternalCacheDir", true);
			File[] mExternalObbFiles = (File[]) (File[]) ReflectUtils.getFieldValue(context, "mExternalObbDirs", true);
			File[] mExternalFilesFiles = (File[]) (File[]) ReflectUtils.getFieldValue(context, "mExternalFilesDirs", true);
			File[] mExtnralCacheFiles = (File[]) (File[]) ReflectUtils.getFieldValue(context, "mExternalCacheDirs", true);
			String pluginPath = ReflectUtils.getPluginPath(ApplicationProxy.proxyPackageName, ApplicationProxy.pluginPackageName);

			if (localObbFile != null) {
				localObbFile = redirectFile(localObbFile, pluginPath);
				ReflectUtils.setFieldValue(context, "mObbDir", localObbFile, true);
			}
			if (mExternalFilesFile != null) {
				mExternalFilesFile = this.redirectFile(mExternalFilesFile, pluginPath);
				ReflectUtils.setFieldValue(context, "mExternalFilesDir", mExternalFilesFile, true);
			}
			if (mExternalCacheFile != null) {
				mExternalCacheFile = this.redirectFile(mExternalCacheFile, pluginPath);
				ReflectUtils.setFieldValue(context, "mExternalCacheDir", mExternalCacheFile, true);
			}
			// The array elements are replaced in place inside the context's own arrays, so no
			// set-back is needed.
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
			if (mExtnralCacheFiles != null) {
				for (int i = 0; i < mExtnralCacheFiles.length; i++) {
					mExtnralCacheFiles[i] = redirectFile(mExtnralCacheFiles[i], pluginPath);
				}
			}
			// The getters are called again after the rewrite, so they now go through the
			// redirected fields.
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
		// Only SDK 18 or later is handled. Each mProviderMap record whose mProvider is an
		// IContentProvider gets that provider wrapped.
		if (activityThread != null && ReflectUtils.sdkInt >= 18) {
			try {
				Class clsIContentProvider = Class.forName("android.content.IContentProvider");
				Map localMapProvider = (Map) ReflectUtils.getFieldValue(activityThread, "mProviderMap");
				if (localMapProvider != null) {
					Iterator localIterator = localMapProvider.entrySet().iterator();
					while (localIterator.hasNext()) {
						Object localObject1 = localIterator.next();
						Object localObjectProvInfo = ((Entry) localObject1).getValue();
						if (localObjectProvInfo != null) {
							Object localObj2 = ((Entry) localObject1).getKey();
							Object localProvider = ReflectUtils.getFieldValue(localObjectProvInfo, "mProvider");
							ReflectUtils.getFieldValue(localObj2, "authority");
							// 判断是否是IContentProvider
							if (clsIContentProvider.isInstance(localProvider)) {
								ClassLoader localClassLoader = this.classLoader;
								Class[] arrayOfClass = new Class[1];
								arrayOfClass[0] = clsIContentProvider;
								ContentProviderProxy newProvider = new ContentProviderProxy(localProvider);
								Object newPro = Proxy.newProxyInstance(localClassLoader, arrayOfClass, newProvider);
								// Only a field of the value is replaced, never the map, so
								// iterating the entry set stays valid.
								ReflectUtils.setFieldValue(localObjectProvInfo, "mProvider", newPro);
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
