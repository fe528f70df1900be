package com.galtenor.kxqp.platform.gameplugin;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;

import com.galtenor.kxqp.platform.gameplugin.utils.PackageParser;
import com.galtenor.kxqp.platform.gameplugin.utils.PluginFileUtils;
import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

/**
 * Host Application that loads one plugin APK, routes system service binders through proxies, then
 * runs the plugin's own Application.
 */
public class ApplicationProxy extends ApplicationProxyBase {

    /**
     * Maps a lifecycle method name to the plugin Application's public Method, declared on its
     * class or inherited from a superclass.
     */
    private HashMap methodCache = new HashMap();
    private static ApplicationProxy instance = null;

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static ApplicationProxy getInstance() {
        if (instance == null) {
            instance = new ApplicationProxy();
        }
        return instance;
    }

    @Override
    public final void finishAll() {
        super.finishAll();
    }

    public static native void nativeInit(String pluginDataPath, String proxyDataPath);

    /**
     * getMethod also finds overrides that the plugin Application inherits from a superclass.
     */
    private void cacheLifecycleMethods(Class pluginAppClass) {
        String[] methodNames = {"onCreate", "onTerminate"};
        for (int i = 0; i < methodNames.length; i++) {
            String methodName = methodNames[i];
            Method m = null;
            try {
                m = pluginAppClass.getMethod(methodName);
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
            methodCache.put(methodName, m);
        }

        String methodName = "onConfigurationChanged";
        Method m = null;
        try {
            m = pluginAppClass.getMethod(methodName, Configuration.class);
            m.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        methodCache.put(methodName, m);
    }

    /**
     * Does nothing unless path and baseContext are non-null and no plugin is loaded yet. Later
     * steps read fields set by earlier ones, so the order must stay.
     */
    public final void loadPlugin(ContextWrapper baseContext, String path) {
        String appClassName = null;
        // A non-null pluginApkPath marks the plugin as loaded; onConfigurationChanged and
        // onTerminate check it too.
        if (pluginApkPath == null && path != null && baseContext != null) {
            pluginPackage = parsePluginPackage(path, baseContext);
            pluginApkPath = path;//init pluginApkPath
            pluginPackageName = pluginPackage.packageName;
            baseApplication = (Application) baseContext;
            originalClassLoader = baseContext.getClassLoader();
            proxyPackageName = baseContext.getPackageName();
            PackageManager iPackageManager = baseContext.getPackageManager();
            if (iPackageManager != null) {
                Intent intent = new Intent("com.galtenor.kxqp.platform.gameplugin.ACTIVITY_T");
                intent.setClassName(proxyPackageName, ActivityProxyT.class.getName());
                List<ResolveInfo> lstInfo = iPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Theme checking is enabled only when this intent resolves to ActivityProxyT in
                // the host package.
                if (lstInfo != null && lstInfo.size() > 0) {
                    themeCheckEnabled = true;
                }
            }

            ApplicationInfo kxqpApp = baseContext.getApplicationInfo();
            if (kxqpApp == null) {
                throw new RuntimeException("kxqpApp.ApplicationInfo == null");
            }
            proxyDataDir = kxqpApp.dataDir;
            // Before API 9 ApplicationInfo has no nativeLibraryDir, so the lib folder under the
            // data dir is used instead.
            proxyLibraryDir = ReflectUtils.sdkInt > 8 ? kxqpApp.nativeLibraryDir : proxyDataDir + File.separatorChar + "lib";
            proxyApkPath = kxqpApp.sourceDir;
            pluginDataPath = ReflectUtils.getPluginPath(kxqpApp.dataDir, pluginPackageName);
            pluginLibPath = ReflectUtils.getLibPath(pluginDataPath);
            new File(pluginLibPath).mkdirs();
            File pluginDataDir = new File(pluginDataPath);
            // Gives the plugin data dir and its parent the execute bit for all users so the paths
            // can be traversed. File.setExecutable exists only from API 9, so older systems use
            // the helper.
            if (ReflectUtils.sdkInt > 8) {
                pluginDataDir.setExecutable(true, false);
                pluginDataDir.getParentFile().setExecutable(true, false);
            } else {
                PluginFileUtils.makeExecutable(pluginDataDir.getAbsolutePath());
                PluginFileUtils.makeExecutable(pluginDataDir.getParentFile().getAbsolutePath());
            }
            // The plugin's ApplicationInfo is pointed at the real APK and the per-plugin data and
            // lib dirs, so anything reading it sees these paths.
            pluginPackage.applicationInfo.publicSourceDir = pluginApkPath;
            pluginPackage.applicationInfo.sourceDir = pluginApkPath;
            pluginPackage.applicationInfo.dataDir = pluginDataPath;
            if (ReflectUtils.sdkInt > 8) {
                pluginPackage.applicationInfo.nativeLibraryDir = pluginLibPath;
            }
            pluginClassLoader = PluginFileUtils.createClassLoader(pluginApkPath, pluginDataPath, pluginLibPath, baseApplication.getClassLoader());
            // Nothing after this can run without the plugin's class loader, so loading stops here.
            if (pluginClassLoader == null) {
                throw new RuntimeException("TargetClassLoader == null");
            }
            // Each hook below sits in its own try. A failure is only printed, and the remaining
            // hooks still go in.
            ServiceHooker sh = getHelper();
            try {
                Class cls = Class.forName("android.app.ActivityManagerNative");
                Method getDefaultMethod = cls.getDeclaredMethod("getDefault");
                getDefaultMethod.setAccessible(true);
                Object defaultObj = getDefaultMethod.invoke(null);
                ClassLoader classLoader = sh.classLoader;
                Class[] clsArr = new Class[]{Class.forName("android.app.IActivityManager")};
                Object newProxyInstance = Proxy.newProxyInstance(classLoader, clsArr, new ActivityManagerProxy(defaultObj));
                // From API 11 gDefault is a holder whose mInstance field carries the manager; on
                // older systems the static field holds the manager itself.
                if (ReflectUtils.sdkInt > 10) {
                    Object gDefault = ReflectUtils.getStaticFieldValue("android.app.ActivityManagerNative", "gDefault");
                    ReflectUtils.setFieldValue(gDefault, "mInstance", newProxyInstance);
                } else {
                    ReflectUtils.setStaticFieldValue("android.app.ActivityManagerNative", "gDefault", newProxyInstance);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                NotificationManager notificationManager = (NotificationManager) baseApplication.getSystemService(NOTIFICATION_SERVICE);
                try {
                    // Any failure while clearing notifications is ignored so the proxy is still
                    // installed.
                    notificationManager.cancelAll();
                } catch (Exception e3) {
                }
                Object oriManager = ReflectUtils.getFieldValue(notificationManager, "sService");

                ClassLoader classLoader = sh.classLoader;
                Class[] clsArr = new Class[]{Class.forName("android.app.INotificationManager")};
                Object proxyManager = Proxy.newProxyInstance(classLoader, clsArr, new NotificationManagerProxy(oriManager));
                ReflectUtils.setFieldValue(notificationManager, "sService", proxyManager);
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {//Hook PackageManager
                Method getPackageManagerMethod = Class.forName("android.app.ActivityThread").getDeclaredMethod("getPackageManager");
                getPackageManagerMethod.setAccessible(true);
                Object obj = getPackageManagerMethod.invoke(null);
                ClassLoader classLoader = sh.classLoader;
                Class[] clsArr = new Class[]{Class.forName("android.content.pm.IPackageManager")};
                Object proxy = Proxy.newProxyInstance(classLoader, clsArr, new PackageManagerProxy(obj));
                // Replaces the binder that ActivityThread caches, so PackageManager instances that
                // fetch it afterwards go through the proxy.
                ReflectUtils.setStaticFieldValue("android.app.ActivityThread", "sPackageManager", proxy);
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            try {//Hook ContentService
                Method method = ContentResolver.class.getDeclaredMethod("getContentService");
                method.setAccessible(true);
                Object obj = method.invoke(null);
                ClassLoader classLoader = sh.classLoader;
                Class[] clsArr = new Class[]{Class.forName("android.content.IContentService")};
                Object newProxyInstance = Proxy.newProxyInstance(classLoader, clsArr, new ContentObserverProxy(obj));
                ReflectUtils.setStaticFieldValue(ContentResolver.class.getName(), "sContentService", newProxyInstance);
            } catch (Exception e6) {
                e6.printStackTrace();
            }
            sh.hookContentProviders(ApplicationProxyBase.getActivityThread());
            // The clipboard service is hooked only on API 14 through 17.
            if (ReflectUtils.sdkInt >= 14 && ReflectUtils.sdkInt < 18) {
                try {//Hook ClipboardService
                    Method method = ClipboardManager.class.getDeclaredMethod("getService");
                    method.setAccessible(true);
                    Object orignObj = method.invoke(null);
                    ClassLoader classLoader = sh.classLoader;
                    Class[] clsArr = new Class[]{Class.forName("android.content.IClipboard")};
                    Object proxyObj = Proxy.newProxyInstance(classLoader, clsArr, new SingleArgPackageProxy(orignObj));
                    ReflectUtils.setStaticFieldValue(ClipboardManager.class.getName(), "sService", proxyObj);
                } catch (Exception e7) {
                    e7.printStackTrace();
                }
            }
            if (ReflectUtils.sdkInt >= 19) {
                try {//Hook AssetRedirectionManager
                    Object sAssetRedirectionManager =
                            ReflectUtils.getStaticFieldValue(
                                    "android.app.ResourcesManager", "sAssetRedirectionManager", true);
                    // The field may not exist on a given system; the hook is applied only when a
                    // value was found.
                    if (sAssetRedirectionManager != null) {
                        ClassLoader classLoader = sh.classLoader;
                        Class[] clsArr = new Class[]{Class.forName("com.android.internal.app.IAssetRedirectionManager")};
                        Object originalObj = Proxy.newProxyInstance(classLoader, clsArr, new LastArgPackageProxy(sAssetRedirectionManager));
                        ReflectUtils.setStaticFieldValue("android.app.ResourcesManager", "sAssetRedirectionManager", originalObj);
                    }
                } catch (Exception e8) {
                    e8.printStackTrace();
                }
            }
            // The mount binder is not replaced in the system registry. The proxy goes only into
            // ServiceHooker.serviceCache, and nothing is stored when that cache is null.
            if (ReflectUtils.sdkInt >= 19) {
                try {
                    IBinder service = ServiceHooker.getServiceBinder("mount");
                    if (service != null) {
                        ClassLoader classLoader = sh.classLoader;
                        Class[] clsArr = new Class[]{Class.forName("android.os.IBinder")};
                        MountServiceProxy proxy = new MountServiceProxy(service);
                        IBinder proxyBinder = (IBinder) Proxy.newProxyInstance(classLoader, clsArr, proxy);
                        if (ServiceHooker.serviceCache != null) {
                            ServiceHooker.serviceCache.put("mount", proxyBinder);
                        }
                    }
                } catch (Exception e9) {
                    e9.printStackTrace();
                }
            }
            // The mH callback sees launch messages before the Handler processes them;
            // instrumentation is swapped at the same time.
            try {//Hook ActivityThread.mH callback && instrumentation
                Object activityThread = ApplicationProxyBase.getActivityThread();
                Object fieldValue = ReflectUtils.getFieldValue(activityThread, "mH");
                ReflectUtils.setFieldValue(fieldValue, "mCallback", new LaunchMessageCallback((Handler) fieldValue, activityThread));
                ReflectUtils.setFieldValue(activityThread, "mInstrumentation", new HookInstrumentation());
            } catch (Exception e10) {
                e10.printStackTrace();
            }
            Context packageContext = null;
            try {//Set LoadedApk
                // Throws if the plugin package is not installed. packageContext then stays null
                // and the ContextImpl fallback below is used.
                packageContext = baseContext.createPackageContext(pluginPackageName, CONTEXT_INCLUDE_CODE);
                if (packageContext != null) {
                    Object loadedApkObj = ReflectUtils.getFieldValue(packageContext, "mPackageInfo");
                    if (loadedApkObj != null) {
                        // The plugin's LoadedApk is given this object as its Application and the
                        // plugin class loader.
                        ApplicationProxyBase.pluginLoadedApk = loadedApkObj;
                        ReflectUtils.setFieldValue(loadedApkObj, "mApplication", this);
                        ReflectUtils.setFieldValue(loadedApkObj, "mClassLoader", pluginClassLoader);
                    }
                }
            } catch (Exception e11) {
                e11.printStackTrace();
            }
            if (packageContext == null) {//Hook ContextImpl
                hookContextPaths(baseContext);
                packageContext = baseContext.getBaseContext();
            }
            attachPluginContext(this, packageContext);
            // Lookup order for the native library: an existing copy under .platformcache, then
            // nativeLibraryDir, then files/ under the data dir. The last copy is extracted from
            // the host APK if missing. For example,
            // /data/data/<host>/.platformcache/libkxqpplatform.so is loaded as it is when present.
            String libraryPath = proxyLibraryDir + File.separatorChar + "libkxqpplatform.so";
            File libraryFile = new File(libraryPath);
            String targetPath = "/data/data/" + proxyPackageName + File.separatorChar + ".platformcache" + File.separatorChar + "libkxqpplatform.so";
            if (!new File(targetPath).exists()) {//Load Native library file
                if (!libraryFile.exists()) {
                    targetPath = proxyDataDir + File.separatorChar + "files" + File.separatorChar + "libkxqpplatform.so";
                    File extractedFile = new File(targetPath);
                    if (!extractedFile.exists()) {
                        ReflectUtils.extractZipEntry(proxyApkPath, extractedFile.getParent(), "libkxqpplatform.so");
                    }
                    // Before API 9 the extracted file has to be made executable by the helper.
                    if (ReflectUtils.sdkInt <= 8) {
                        PluginFileUtils.makeExecutable(targetPath);
                    }
                } else {
                    targetPath = libraryPath;
                }
            }
            // The library must be loaded before nativeInit, which is declared native, can be
            // called.
            System.load(targetPath);
            nativeInit(pluginDataPath, "/data/data/" + pluginPackageName);
            ApplicationInfo pluginAppInfo = PackageParser.generateApplicationInfo(pluginPackage, 0);
            if (pluginAppInfo != null) {
                appClassName = pluginAppInfo.className;
            }
            // When the plugin declares no Application class, or creating it fails, methodCache
            // stays empty and the lifecycle callbacks run only the host's super calls.
            if (appClassName != null) {
                try {//Invoke real application
                    Class cls = pluginClassLoader.loadClass(appClassName);
                    Object pluginApp = cls.getConstructor(new Class[0]).newInstance(new Object[0]);
                    setOuterApplication(pluginApp);
                    cacheLifecycleMethods(cls);
                    // The plugin Application is attached to this proxy's base context, so both
                    // share one Context.
                    attachPluginContext((Application) pluginApp, getBaseContext());
                } catch (Exception e12) {
                    e12.printStackTrace();
                }
            }
            if (this instanceof Application) {
                Object basecontext = ReflectUtils.getFieldValue(this, "mBase");
                ApplicationProxyBase.getHelper().hookContext((Context) basecontext);
                Object mPackageInfo = ReflectUtils.getFieldValue(basecontext, "mPackageInfo");
                if (mPackageInfo == null) {
                    // The application cannot be redirected without the LoadedApk, so
                    // initialisation stops here.
                    throw new RuntimeException("Post application init failed!");
                }
                // Both the LoadedApk and ActivityThread.mInitialApplication report the host's base
                // Application.
                ReflectUtils.setFieldValue(mPackageInfo, "mApplication", getBaseApplication());
                ReflectUtils.setFieldValue(ReflectUtils.getFieldValue(mPackageInfo,
                        "mActivityThread"), "mInitialApplication", getBaseApplication());
                ReflectUtils.setFieldValue(mPackageInfo, "mClassLoader", pluginClassLoader);
                // Lets code that loads classes through the thread context loader find plugin
                // classes.
                Thread.currentThread().setContextClassLoader(pluginClassLoader);
            }

            Application application = getBaseApplication();
            // receiverRegistry is static, so the plugin's receivers are registered only once.
            if (ApplicationProxyBase.receiverRegistry == null && application != null) {
                ApplicationProxyBase.receiverRegistry = new ReceiverRegistry(application);
                ApplicationProxyBase.receiverRegistry.registerReceivers(ApplicationProxyBase.pluginPackage.receivers);
            }
            installProviders();
            ReflectUtils.clearFieldCache();
            // Runs the plugin's onCreate last, after all hooks, receivers and providers are in
            // place.
            this.onCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        if (pluginApkPath != null) {
            super.onConfigurationChanged(config);
            Method m = (Method) methodCache.get("onConfigurationChanged");
            if (m != null) {
                try {
                    m.invoke(outerApplication, config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Method m = (Method) methodCache.get("onCreate");
        if (m != null) {
            try {
                m.invoke(outerApplication);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTerminate() {
        if (pluginApkPath != null) {
            super.onTerminate();
            Method m = (Method) methodCache.get("onTerminate");
            if (m != null) {
                try {
                    m.invoke(outerApplication);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
