/*
 * Runs a plugin APK inside a proxy application. It parses the plugin package and uses reflection
 * to point the host's LoadedApk, ApplicationInfo and base context at the plugin's paths, resources
 * and package name. It also installs the plugin's content providers into the ActivityThread.
 * Activity and service intents aimed at the plugin are rewritten to target stub components of the
 * proxy package, with the original intent and resolved class name carried in "extra.org.intent"
 * and "extra.class". The static plugin paths, name, package and class loader must be set before
 * hookContextPaths or any proxy intent is built. Registered activities and services are kept in
 * stacks so that finishAll can stop them, after unregistering receivers.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtenor.kxqp.platform.gameplugin.utils.ActivityIntentResolver;
import com.galtenor.kxqp.platform.gameplugin.utils.PackageParser;
import com.galtenor.kxqp.platform.gameplugin.utils.PluginPackage;
import com.galtenor.kxqp.platform.gameplugin.utils.ProviderRecord;
import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;
import com.galtenor.kxqp.platform.gameplugin.utils.ServiceIntentResolver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ApplicationProxyBase extends Application {
   /**
    * Created on first use by getHelper and then reused.
    */
   private static ServiceHooker helper;
   /**
    * Cached ActivityThread, taken from the LoadedApk by hookContextPaths or looked up lazily by
    * getActivityThread.
    */
   public static Object activityThread = null;
   public static String proxyPackageName = null;
   public static String proxyDataDir = null;
   public static String proxyLibraryDir = null;
   public static String proxyApkPath = null;
   public static Application baseApplication = null;
   /**
    * LoadedApk found under the application's base context, saved by hookContextPaths.
    */
   public static Object packageInfo = null;
   /**
    * Resources the LoadedApk held before hookContextPaths cleared them.
    */
   public static Resources pluginResources = null;
   public static ClassLoader originalClassLoader = null;
   public static String pluginApkPath = null;
   public static String pluginDataPath = null;
   public static String pluginLibPath = null;
   public static String pluginPackageName = null;
   public static Object pluginLoadedApk = null;
   /**
    * Resources the LoadedApk holds after the new ContextImpl has been initialised on the plugin
    * paths.
    */
   public static Resources pluginContextResources = null;
   public static PluginPackage pluginPackage = null;
   public static ClassLoader pluginClassLoader = null;
   /**
    * Loader of the stub classes, used by getServiceProxyNameByClassName to turn a class name into
    * a stub class.
    */
   public static ClassLoader ownClassLoader = ApplicationProxyBase.class.getClassLoader();
   /**
    * When false, getActivityProxyIntent skips reading the activity theme, so every pooled-out or
    * standard activity gets the opaque stub.
    */
   public static boolean themeCheckEnabled = false;
   /**
    * Set by setOuterApplication; getBaseApplication returns it instead of this when present.
    */
   protected Application outerApplication;
   /**
    * Raw stack of live plugin activities: pushed by registerActivity, removed by
    * unregisterActivity, finished and cleared by finishAll.
    */
   private final Stack activityStack;
   private final Stack serviceStack;
   /**
    * Static and reset to null by every constructor; finishAll reads its receivers, receiverIntents
    * and context, so it must be assigned before finishAll runs.
    */
   static ReceiverRegistry receiverRegistry;
   // Pool of stub services that plugin services are mapped onto
   private final ClassNameMapping serviceProxyPool;
   // Stub activities per launch mode: singleInstance, singleTask, singleTop
   private final LaunchModeProxyPool activityProxyPool;

   public ApplicationProxyBase() {
      this.activityStack = new Stack();
      this.serviceStack = new Stack();
      receiverRegistry = null;
      // Five stub service classes are available to host plugin services.
      this.serviceProxyPool = new ClassNameMapping(new Class[]{ServiceProxy1.class, ServiceProxy2.class, ServiceProxy3.class, ServiceProxy4.class, ServiceProxy5.class});
      // Two stubs per non-standard launch mode; a bound stub is skipped until released, so at most
      // two plugin activities of one such mode hold a stub at once.
      this.activityProxyPool = new LaunchModeProxyPool(new Class[]{ActivityProxySI1.class, ActivityProxySI2.class}, new Class[]{ActivityProxyST1.class, ActivityProxyST2.class}, new Class[]{ActivityProxySTop1.class, ActivityProxySTop2.class});
   }

   /**
    * Finds the plugin service an intent names or matches and wraps it in an intent for a stub
    * service. An explicit class is first loaded through the plugin class loader. If that fails,
    * the proxy package prefix is swapped for the plugin's, e.g. "a.b.Svc" becomes "c.d.Svc" when
    * the proxy is "a.b" and the plugin "c.d". When no class results, the intent is matched against
    * the plugin's declared services. With assignIfMissing false only an existing stub binding is
    * used. The result is null for a null intent, a foreign package, no matching service or no
    * stub.
    */
   private Intent getServiceProxyIntent(Intent intent, boolean assignIfMissing) {
      Intent proxyIntent = null;
      if(intent != null) {
         ComponentName component = intent.getComponent();
         String className;
         if(component != null) {
            className = component.getClassName();
         } else {
            className = null;
         }

         String packageName = intent.getPackage();
         // An explicit intent without setPackage takes its package from the component.
         if(component != null && packageName == null) {
            packageName = component.getPackageName();
         }

         // Only intents with no package, or addressed to the plugin or the proxy, are redirected;
         // all others yield null.
         if(packageName == null || packageName.equals(pluginPackageName) || packageName.equals(proxyPackageName)) {
            ServiceInfo info;
            if(className != null) {
               try {
                  Class.forName(className, false, pluginClassLoader);
               } catch (Exception e) {
                  // String.replace swaps every occurrence of the proxy name, not only the leading
                  // one.
                  className = className.replace(proxyPackageName, pluginPackageName);

                  try {
                     Class.forName(className, false, pluginClassLoader);
                  } catch (Exception e2) {
                     className = null;
                  }
               }

               if(className != null) {
                  info = pluginPackage.getServiceInfo(className);
               } else {
                  info = null;
               }
            } else {
               info = null;
            }

            if(info == null) {
               // resolveTypeIfNeeded supplies the MIME type of a content URI so type filters can
               // match.
               List resolved = (new ServiceIntentResolver()).queryIntent(intent, intent.resolveTypeIfNeeded(this.getContentResolver()), 0, ApplicationProxy.pluginPackage.services);
               if(resolved != null && resolved.size() > 0) {
                  if(resolved.size() > 1) {
                     Log.w("ApplicationProxyBase", "\n\n #### getIntentForServiceProxy    rinfo.size() > 1 #### \n\n\n");
                  }

                  // When several services match, the first is used and the rest are only logged.
                  info = ((ResolveInfo)resolved.get(0)).serviceInfo;
                  className = info.name;
               }
            }

            if(info != null) {
               // The pool is shared with unregisterServiceProxy and the name lookups, which lock
               // the same object.
               synchronized(this.serviceProxyPool) {
                  Class proxyClass = this.serviceProxyPool.resolveClass(className, assignIfMissing);
                  if(proxyClass != null) {
                     proxyIntent = new Intent();
                     proxyIntent.setClassName(proxyPackageName, proxyClass.getName());
                     proxyIntent.setFlags(intent.getFlags());
                     // The stub reads these extras to recover the caller's intent and the plugin
                     // class to run.
                     proxyIntent.putExtra("extra.org.intent", intent);
                     proxyIntent.putExtra("extra.class", className);
                     disableIntentFds(proxyIntent);
                  }
               }
            }
         }
      }

      return proxyIntent;
   }

   /**
    * Parses the plugin APK with default display metrics. It binds a ".sinfo" file named after the
    * package inside that package's plugin directory under the host data dir. It then adjusts
    * thread and VM policy to the plugin's target SDK before returning the parsed package.
    */
   protected static PluginPackage parsePluginPackage(String apkPath, Context context) {
      PackageParser parser = new PackageParser(apkPath);
      DisplayMetrics metrics = new DisplayMetrics();
      metrics.setToDefaults();
      File apkFile = new File(apkPath);
      PluginPackage parsed = parser.parsePackage(apkFile, apkPath, metrics);
      parser.bindServiceInfoFile(parsed, ReflectUtils.getPluginPath(context.getApplicationInfo().dataDir, parsed.packageName) + File.separatorChar + parsed.packageName + ".sinfo");
      ApplicationInfo appInfo = PackageParser.generateApplicationInfo(parsed, 0);
      // StrictMode exists from API 9; for plugins targeting 9 or lower, network access on the
      // current thread is allowed again, keeping the rest of the existing policy.
      if(ReflectUtils.sdkInt > 8 && appInfo.targetSdkVersion <= 9) {
         StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
         StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder(threadPolicy)).permitNetwork().build());
      }

      // Make the runtime behave as for the plugin's target SDK
      try {
         // Any reflection failure here is swallowed, so the parsed package is still returned.
         Class runtimeClass = Class.forName("dalvik.system.VMRuntime");
         Method getRuntime = runtimeClass.getDeclaredMethod("getRuntime", new Class[0]);
         getRuntime.setAccessible(true);
         Object runtime = getRuntime.invoke(null);
         Method setTargetSdkVersion = runtimeClass.getDeclaredMethod("setTargetSdkVersion", new Class[]{Integer.TYPE});
         setTargetSdkVersion.setAccessible(true);
         setTargetSdkVersion.invoke(runtime, new Object[]{Integer.valueOf(appInfo.targetSdkVersion)});
      } catch (Exception e) {
         ;
      }

      return parsed;
   }

   /**
    * Calls the hidden Application.attach so the context becomes the application's base, then sets
    * the context's mOuterContext back to the application. Any failure is only printed.
    */
   protected static void attachPluginContext(Application application, Context context) {
      try {
         Method attach = Application.class.getDeclaredMethod("attach", new Class[]{Context.class});
         attach.setAccessible(true);
         attach.invoke(application, new Object[]{context});
         ReflectUtils.setFieldValue(context, "mOuterContext", application);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Points the application's LoadedApk and ApplicationInfo at the plugin and attaches a fresh ContextImpl
   protected static void hookContextPaths(Context context) {
      // Only an Application reaches its LoadedApk through mBase.mPackageInfo; any other context is
      // left unchanged.
      if(context instanceof Application) {
         Object loadedApk = ReflectUtils.getFieldValue(context, "mBase");
         loadedApk = ReflectUtils.getFieldValue(loadedApk, "mPackageInfo");
         if(loadedApk != null) {
            packageInfo = loadedApk;
            ReflectUtils.getFieldValue(loadedApk, "mAppDir");
            ReflectUtils.getFieldValue(loadedApk, "mResDir");
            ReflectUtils.getFieldValue(loadedApk, "mDataDir");
            ReflectUtils.getFieldValue(loadedApk, "mDataDirFile");
            String libDir = "";
            // The library directory field is only read or written above SDK 8.
            if(ReflectUtils.sdkInt > 8) {
               libDir = (String)ReflectUtils.getFieldValue(loadedApk, "mLibDir");
            }

            String apkPath = pluginApkPath;
            String dataPath = pluginDataPath;
            File dataDirFile = new File(dataPath);
            if(ReflectUtils.sdkInt > 8) {
               libDir = pluginLibPath;
            }

            // App and resource directories both point at the plugin APK, so later resource loads
            // read the plugin's resources.
            ReflectUtils.setFieldValue(loadedApk, "mAppDir", apkPath);
            ReflectUtils.setFieldValue(loadedApk, "mResDir", apkPath);
            ReflectUtils.setFieldValue(loadedApk, "mDataDir", dataPath);
            ReflectUtils.setFieldValue(loadedApk, "mDataDirFile", dataDirFile);
            if(ReflectUtils.sdkInt > 8) {
               ReflectUtils.setFieldValue(loadedApk, "mLibDir", libDir);
            }

            // The ApplicationInfo is changed in place, so every holder of this object sees plugin
            // paths, label, icon, logo and description.
            ApplicationInfo appInfo = context.getApplicationInfo();
            ApplicationInfo pluginInfo = PackageParser.generateApplicationInfo(pluginPackage, 0);
            appInfo.sourceDir = pluginApkPath;
            appInfo.publicSourceDir = pluginApkPath;
            appInfo.dataDir = pluginDataPath;
            if(ReflectUtils.sdkInt > 8) {
               appInfo.nativeLibraryDir = pluginLibPath;
            }

            appInfo.labelRes = pluginInfo.labelRes;
            appInfo.icon = pluginInfo.icon;
            if(ReflectUtils.sdkInt > 8) {
               appInfo.logo = pluginInfo.logo;
            }

            appInfo.descriptionRes = pluginInfo.descriptionRes;
            Object thread = ReflectUtils.getFieldValue(loadedApk, "mActivityThread");
            activityThread = thread;
            // Both the info and the LoadedApk report the plugin package name from here on.
            appInfo.packageName = pluginPackageName;
            ReflectUtils.setFieldValue(loadedApk, "mPackageName", pluginPackageName);
            Map packages = (Map)ReflectUtils.getFieldValue(thread, "mPackages");
            if(packages != null) {
               // Registering under the plugin name lets ActivityThread lookups by that package
               // find this LoadedApk; the weak reference does not keep it alive.
               packages.put(pluginPackageName, new WeakReference(loadedApk));
            }

            try {
               // The old resources are kept and the field cleared so that initialising the new
               // ContextImpl can build them again from the plugin paths.
               pluginResources = (Resources)ReflectUtils.getFieldValue(loadedApk, "mResources");
               ReflectUtils.setFieldValue(loadedApk, "mResources", null);
               Class contextImplClass = Class.forName("android.app.ContextImpl");
               Constructor constructor = contextImplClass.getDeclaredConstructor(new Class[0]);
               constructor.setAccessible(true);
               Object contextImpl = constructor.newInstance(new Object[0]);
               // This three-argument init signature is looked up by reflection; where it does not
               // exist, the exception is printed and the base context stays as it was.
               Method init = contextImplClass.getDeclaredMethod("init", new Class[]{loadedApk.getClass(), IBinder.class, thread.getClass()});
               init.setAccessible(true);
               init.invoke(contextImpl, new Object[]{loadedApk, null, thread});
               Method setOuterContext = contextImplClass.getDeclaredMethod("setOuterContext", new Class[]{Context.class});
               setOuterContext.setAccessible(true);
               setOuterContext.invoke(contextImpl, new Object[]{context});
               pluginContextResources = (Resources)ReflectUtils.getFieldValue(loadedApk, "mResources");
               // mBase is cleared first because attaching a base context to a ContextWrapper that
               // already has one throws.
               ReflectUtils.setFieldValue(context, "mBase", null);
               attachPluginContext((Application)context, (Context)contextImpl);
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * mBasePackageName is written from API 14 and mOpPackageName from API 19; on earlier levels
    * nothing changes.
    */
   public static void setContextPackageName(Context context, String packageName) {
      if(ReflectUtils.sdkInt >= 14) {
         ReflectUtils.setFieldValue(context, "mBasePackageName", packageName);
      }

      if(ReflectUtils.sdkInt >= 19) {
         ReflectUtils.setFieldValue(context, "mOpPackageName", packageName);
      }

   }

   /**
    * On failure this returns null and tries the lookup again on the next call.
    */
   public static Object getActivityThread() {
      if(activityThread == null) {
         try {
            Class threadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = threadClass.getDeclaredMethod("currentActivityThread", new Class[0]);
            currentActivityThread.setAccessible(true);
            activityThread = currentActivityThread.invoke(null);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return activityThread;
   }

   static ServiceHooker getHelper() {
      if(helper == null) {
         helper = new ServiceHooker();
      }

      return helper;
   }

   /**
    * Calls the hidden Intent.setAllowFds(false); where the method is missing, the intent is left
    * unchanged.
    */
   private static void disableIntentFds(Intent intent) {
      try {
         Method setAllowFds = Intent.class.getDeclaredMethod("setAllowFds", new Class[]{Boolean.TYPE});
         setAllowFds.setAccessible(true);
         setAllowFds.invoke(intent, new Object[]{Boolean.valueOf(false)});
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Binds a free stub to the service if it has none yet.
    */
   public final Intent toServiceProxyIntent(Intent intent) {
      return this.getServiceProxyIntent(intent, true);
   }

   /**
    * Returns the plugin class name bound to the given stub service class.
    */
   public final String getServiceProxyName(Class serviceClass) {
      String name;
      synchronized(this.serviceProxyPool) {
         name = this.serviceProxyPool.getNameForClass(serviceClass);
      }

      return name;
   }

   public final void registerActivity(Activity activity) {
      this.activityStack.push(activity);
   }

   public final void registerService(Service service) {
      this.serviceStack.push(service);
   }

   /**
    * A non-Application argument is reported and leaves outerApplication as it was; null clears it.
    */
   protected final void setOuterApplication(Object application) {
      try {
         this.outerApplication = (Application)application;
      } catch (ClassCastException e) {
         e.printStackTrace();
      }

   }

   /**
    * Frees the stub bound to the class name and drops the reverse entry; an unbound name changes
    * nothing.
    */
   public final void unregisterServiceProxy(String className) {
      synchronized(this.serviceProxyPool) {
         ClassNameMapping pool = this.serviceProxyPool;
         Class proxyClass = pool.resolveClass(className, false);
         if(proxyClass != null) {
            pool.classToName.put(proxyClass, null);
            pool.nameToClass.remove(className);
         }

      }
   }

   /**
    * The lookup never assigns. launchMode must be the mode the class was bound under; for standard
    * mode no map exists and nothing is released.
    */
   public final void unregisterActivityProxy(String className, int launchMode) {
      synchronized(this.activityProxyPool) {
         LaunchModeProxyPool pool = this.activityProxyPool;
         Class proxyClass = pool.findOrAssignProxy(className, 0, false);
         if(proxyClass != null) {
            HashMap proxies = pool.getMapForLaunchMode(launchMode);
            if(proxies != null) {
               proxies.put(proxyClass, null);
               pool.proxyByClassName.remove(className);
            }
         }

      }
   }

   public final Application getBaseApplication() {
      Application application;
      if(this.outerApplication != null) {
         application = this.outerApplication;
      } else {
         application = this;
      }

      return application;
   }

   /**
    * Only reuses an existing stub binding, never assigns one.
    */
   public final Intent findServiceProxyIntent(Intent intent) {
      return this.getServiceProxyIntent(intent, false);
   }

   public final String getServiceProxyNameByClassName(String className) {
      String name;
      synchronized(this.serviceProxyPool) {
         try {
            // Loads the stub class through ownClassLoader; an unknown class name is printed and
            // yields null.
            name = this.serviceProxyPool.getNameForClass(Class.forName(className, false, ownClassLoader));
         } catch (Exception e) {
            e.printStackTrace();
            name = null;
         }
      }

      return name;
   }

   /**
    * Unregisters every receiver key in receiverIntents, unless the receivers collection is empty.
    * It then stops each service and finishes each activity from oldest to newest, clearing both
    * stacks afterwards.
    */
   public void finishAll() {
      ReceiverRegistry registry = receiverRegistry;
      if(registry.receivers.size() != 0) {
         for(Map.Entry entry : (Set<Map.Entry>)registry.receiverIntents.entrySet()) {
            ReceiverProxy receiver = (ReceiverProxy)entry.getKey();
            if(receiver != null) {
               try {
                  registry.context.unregisterReceiver(receiver);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      int index;
      for(index = 0; index < this.serviceStack.size(); ++index) {
         if(this.serviceStack.get(index) != null) {
            ((Service)this.serviceStack.get(index)).stopSelf();
         }
      }

      this.serviceStack.clear();

      for(index = 0; index < this.activityStack.size(); ++index) {
         if(this.activityStack.get(index) != null) {
            ((Activity)this.activityStack.get(index)).finish();
         }
      }

      this.activityStack.clear();
   }

   public final void unregisterActivity(Activity activity) {
      this.activityStack.remove(activity);
   }

   public final void unregisterService(Service service) {
      this.serviceStack.remove(service);
   }

   /**
    * Rewrites an intent for a plugin activity into an intent for a stub activity, resolving the
    * class as the service path does. A non-standard launch mode first tries a stub from that
    * mode's pool. If there is none, the generic stub is used, or the translucent one when theme
    * checks find a translucent or floating window. Implicit intents are also made explicit toward
    * the resolved plugin class. The result is null when nothing matches or building the stub
    * intent fails.
    */
   public final Intent getActivityProxyIntent(Intent intent) {
      Intent proxyIntent = null;
      if(intent != null) {
         ComponentName component = intent.getComponent();
         String className;
         if(component != null) {
            className = component.getClassName();
         } else {
            className = null;
         }

         String packageName = intent.getPackage();
         if(component != null && packageName == null) {
            packageName = component.getPackageName();
         }

         if(packageName == null || packageName.equals(pluginPackageName) || packageName.equals(proxyPackageName)) {
            ActivityInfo info;
            if(className != null) {
               try {
                  Class.forName(className, false, pluginClassLoader);
               } catch (Exception e) {
                  className = className.replace(proxyPackageName, pluginPackageName);

                  try {
                     Class.forName(className, false, pluginClassLoader);
                  } catch (Exception e2) {
                     className = null;
                  }
               }

               if(className != null) {
                  info = pluginPackage.getActivityInfo(className, 0);
               } else {
                  info = null;
               }
            } else {
               info = null;
            }

            if(info == null) {
               List resolved = (new ActivityIntentResolver()).queryIntent(intent, intent.resolveTypeIfNeeded(this.getContentResolver()), 0, ApplicationProxy.pluginPackage.activities);
               if(resolved != null && resolved.size() > 0) {
                  if(resolved.size() > 1) {
                     Log.w("ApplicationProxyBase", "\n\n #### getIntentForActivityProxy rinfo.size() > 1 #### \n\n\n");
                  }

                  info = ((ResolveInfo)resolved.get(0)).activityInfo;
                  className = info.name;
               }
            }

            if(info != null) {
               int launchMode = info.launchMode;
               Class proxyClass;
               // Standard activities skip the launch-mode pool and go straight to the generic
               // stubs.
               if(launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                  synchronized(this.activityProxyPool) {
                     proxyClass = this.activityProxyPool.findOrAssignProxy(className, launchMode, true);
                     if(proxyClass != null) {
                        Intent launchModeIntent = new Intent();
                        launchModeIntent.setClassName(proxyPackageName, proxyClass.getName());
                        launchModeIntent.setFlags(intent.getFlags());
                        launchModeIntent.putExtra("extra.org.intent", intent);
                        // Only pooled stubs receive the launch mode, so they can apply the
                        // plugin's mode.
                        launchModeIntent.putExtra("extra.launchMode", launchMode);
                        launchModeIntent.putExtra("extra.class", className);
                        disableIntentFds(launchModeIntent);
                        if(component == null) {
                           intent.setClassName(this, className);
                        }

                        // If both stubs of this mode are bound, proxyClass is null and the generic
                        // stub below is used instead.
                        return launchModeIntent;
                     }
                  }
               }

               // Translucent or floating themes need the translucent stub activity
               boolean translucent = false;
               int themeResource = info.getThemeResource();
               // A theme resource of 0 means the activity declares no theme, so it stays opaque.
               if(themeCheckEnabled && themeResource != 0) {
                  Context packageContext;
                  try {
                     packageContext = this.createPackageContext(info.packageName, 0);
                  } catch (PackageManager.NameNotFoundException e) {
                     packageContext = null;
                  }

                  if(packageContext != null) {
                     packageContext.setTheme(themeResource);
                     // The hidden Window styleable array and its indices are read by reflection
                     // from the platform's internal R class.
                     TypedArray attributes = packageContext.obtainStyledAttributes((int[])ReflectUtils.getStaticFieldValue("com.android.internal.R$styleable", "Window"));
                     // Either windowIsTranslucent or windowIsFloating selects the translucent
                     // stub.
                     translucent = attributes.getBoolean(ReflectUtils.getStaticIntField("com.android.internal.R$styleable", "Window_windowIsTranslucent"), false)
                           || attributes.getBoolean(ReflectUtils.getStaticIntField("com.android.internal.R$styleable", "Window_windowIsFloating"), false);
                  }
               }

               try {
                  Intent stubIntent;
                  if(translucent) {
                     proxyClass = ActivityProxyT.class;
                     stubIntent = new Intent("com.galtenor.kxqp.platform.gameplugin.ACTIVITY_T");
                  } else {
                     proxyClass = ActivityProxy.class;
                     stubIntent = new Intent("com.galtenor.kxqp.platform.gameplugin.ACTIVITY");
                  }

                  stubIntent.setClassName(proxyPackageName, proxyClass.getName());
                  // The caller's extras are copied onto the stub intent as well as being carried
                  // inside the nested original intent.
                  stubIntent.putExtras(intent);
                  stubIntent.setFlags(intent.getFlags());
                  stubIntent.putExtra("extra.class", className);
                  stubIntent.putExtra("extra.org.intent", intent);
                  disableIntentFds(stubIntent);
                  if(component == null) {
                     intent.setClassName(this, className);
                  }

                  proxyIntent = stubIntent;
               } catch (Exception e) {
                  // No proxy intent is returned
               }
            } else {
               // No plugin activity matched. For this one action, an appId equal to the plugin
               // package is replaced with the proxy package, and null is still returned.
               String action = intent.getAction();
               if(action != null && action.equals("com.yeepay.android.plugin")) {
                  String appId = intent.getStringExtra("appId");
                  if(appId != null && appId.equals(pluginPackageName)) {
                     intent.putExtra("appId", proxyPackageName);
                  }
               }
            }
         }
      }

      return proxyIntent;
   }

   // Installs the plugin's content providers into the current ActivityThread
   protected final void installProviders() {
      // Each provider is installed on its own; a failure is printed and the loop continues with
      // the next one.
      for(int index = 0; index < pluginPackage.providers.size(); ++index) {
         ProviderInfo providerInfo = ((ProviderRecord)pluginPackage.providers.get(index)).providerInfo;
         try {
            // If getActivityThread returns null, the resulting exception is caught like any other.
            Class threadClass = getActivityThread().getClass();
            int sdkInt = ReflectUtils.sdkInt;
            Class holderClass;
            // installProvider's signature depends on the API level: from 16 it takes a
            // ContentProviderHolder and three flags, from 14 an IContentProvider and two flags,
            // below that one flag. The holder is null so ActivityThread creates the provider
            // locally from providerInfo.
            if(sdkInt >= 16) {
               holderClass = Class.forName("android.app.IActivityManager$ContentProviderHolder");
               Method installProvider = threadClass.getDeclaredMethod("installProvider", new Class[]{Context.class, holderClass, ProviderInfo.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
               installProvider.setAccessible(true);
               installProvider.invoke(getActivityThread(), new Object[]{this.getBaseApplication(), null, providerInfo, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true)});
            } else if(sdkInt >= 14) {
               holderClass = Class.forName("android.content.IContentProvider");
               Method installProvider = threadClass.getDeclaredMethod("installProvider", new Class[]{Context.class, holderClass, ProviderInfo.class, Boolean.TYPE, Boolean.TYPE});
               installProvider.setAccessible(true);
               installProvider.invoke(getActivityThread(), new Object[]{this.getBaseApplication(), null, providerInfo, Boolean.valueOf(true), Boolean.valueOf(true)});
            } else {
               holderClass = Class.forName("android.content.IContentProvider");
               Method installProvider = threadClass.getDeclaredMethod("installProvider", new Class[]{Context.class, holderClass, ProviderInfo.class, Boolean.TYPE});
               installProvider.setAccessible(true);
               installProvider.invoke(getActivityThread(), new Object[]{this.getBaseApplication(), null, providerInfo, Boolean.valueOf(true)});
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
