/*
 * Runs an activity from a separately loaded plugin package inside this host activity. onCreate
 * finds the plugin class name in the launch intent, or picks one from the plugin manifest, and
 * calls launchPluginActivity. That method builds the plugin instance, caches reflective handles to
 * Activity's hidden lifecycle methods, attaches the instance using this activity's own framework
 * fields, gives it the host window, applies its theme and orientation, and calls its create step.
 * Each later host lifecycle callback then passes the event on to the plugin through the cached
 * methods, so nothing is forwarded until launchPluginActivity has filled the cache.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Window;

import com.galtenor.kxqp.platform.gameplugin.utils.ActivityComponent;
import com.galtenor.kxqp.platform.gameplugin.utils.PackageParser;
import com.galtenor.kxqp.platform.gameplugin.utils.PluginPackage;
import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class PluginProxyActivity extends Activity {

    /**
     * Set only by launchPluginActivity; the forwarding callbacks invoke cached methods on this
     * instance.
     */
    private Activity pluginActivity;
    private String targetClassName;
    /**
     * ActivityInfo.LAUNCH_MULTIPLE is 0, the same value onCreate uses as the default when the
     * intent has no launch mode extra.
     */
    private int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
    /**
     * Maps lifecycle names to accessible Activity methods. A null value, or a missing key when
     * launch never ran, makes the matching callback skip forwarding.
     */
    private HashMap cachedMethods = new HashMap();
    /**
     * Set when performRestart succeeds and cleared by the next onStart, which then skips
     * performStart once.
     */
    boolean restarted = false;

    /**
     * The steps must run in this order: create the instance, cache the methods, attach, swap the
     * window, set the theme, then create. Any exception from instantiation or from the final
     * create call lands in the outer catch and finishes the host.
     */
    private void launchPluginActivity(String pluginClassName) {
        Parcelable parcelable = null;
        // May be null, in which case the theme, orientation and configChanges step below is
        // skipped.
        android.content.pm.ActivityInfo activityInfo = ApplicationProxy.pluginPackage.getActivityInfo(pluginClassName, 0);
        try {
            Class targetClass = ApplicationProxy.pluginClassLoader.loadClass(pluginClassName);
            Object obj = targetClass.getConstructor().newInstance();
            try {
                pluginActivity = (Activity) obj;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            // These five take no arguments. If one is missing it is stored as null and its
            // callback becomes a no-op.
            String [] methodName = {"performStart", "performRestart",
                    "performResume", "performPause", "performStop"};
            for (String methodNameTemp:methodName) {
                Method method;
                try {
                    method = Activity.class.getDeclaredMethod(methodNameTemp);
                    method.setAccessible(true);
                } catch (NoSuchMethodException ex) {
                    method = null;
                }
                cachedMethods.put(methodNameTemp, method);
            }

            Method method;
            // performCreate is preferred, with the public onCreate as a fallback. If neither
            // exists, the NoSuchMethodError is an Error, not an Exception, so the catch blocks
            // here do not stop it.
            try {
                method = Activity.class.getDeclaredMethod("performCreate",
                        Bundle.class);
                method.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                try {
                    method = Activity.class.getDeclaredMethod("onCreate",
                            Bundle.class);
                    method.setAccessible(true);
                } catch (Exception exc) {
                    throw new NoSuchMethodError("performCreate or onCreate");
                }
            }
            cachedMethods.put("performCreate", method);

            try {
                method = Activity.class.getDeclaredMethod("performDestroy");
                method.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                try {
                    method = Activity.class.getDeclaredMethod("onDestroy");
                    method.setAccessible(true);
                } catch (Exception exc) {
                    throw new NoSuchMethodError("performDestroy or onDestroy");
                }
            }
            cachedMethods.put("performDestroy", method);

            try {
                method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                method = null;
            }
            cachedMethods.put("onActivityResult", method);

            try {
                method = Activity.class.getDeclaredMethod("onConfigurationChanged", Configuration.class);
                method.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                method = null;
            }
            cachedMethods.put("onConfigurationChanged", method);

            try {
                method = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
                method.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                method = null;
            }
            cachedMethods.put("onNewIntent", method);

            Activity target = (Activity) obj;
            Intent target_intent = getIntent();
            // parcelable is always null here, so a host with no intent also reaches the fallback
            // below. The fallback names the target class in this package and copies the host's
            // extras.
            Intent intent = (Intent) (target_intent != null ? target_intent.getParcelableExtra("extra.org.intent") : parcelable);
            if (intent == null) {
                intent = new Intent();
                intent.setClassName(this, targetClassName);
                intent.putExtras(target_intent);
            }
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                // On SDK levels above 10 the last-instance argument is the nested
                // NonConfigurationInstances object. Older levels declare Object and pass the older
                // single-instance field.
                Class<?> nonConfigurationsClass = ReflectUtils.sdkInt > 10 ?
                        Class.forName("android.app.Activity$NonConfigurationInstances") : Object.class;
                // The parameter list must match the framework's attach exactly. A mismatch throws,
                // is caught below, and this activity finishes without creating the plugin.
                Method attach = Activity.class.getDeclaredMethod("attach", Context.class, activityThreadClass, Instrumentation.class,
                        IBinder.class, Application.class, Intent.class, ActivityInfo.class,
                        CharSequence.class, Activity.class, String.class, nonConfigurationsClass,
                        Configuration.class);
                attach.setAccessible(true);
                // Every framework argument is read from this host activity's fields, so the plugin
                // shares the host's thread, instrumentation, token and configuration. The
                // application comes from the proxy instead.
                attach.invoke(target, getBaseContext(), ReflectUtils.getFieldValue(this, "mMainThread"), ReflectUtils.getFieldValue(this, "mInstrumentation"),
                        ReflectUtils.getFieldValue(this, "mToken"), ApplicationProxy.getInstance().getBaseApplication(),
                        intent, activityInfo, ReflectUtils.getFieldValue(this, "mTitle")
                        , ReflectUtils.getFieldValue(this, "mParent"), ReflectUtils.getFieldValue(this, "mEmbeddedID"),
                        ReflectUtils.sdkInt > 10 ? ReflectUtils.getFieldValue(this, "mLastNonConfigurationInstances") :
                                ReflectUtils.getFieldValue(this, "mLastNonConfigurationInstance"),
                        ReflectUtils.getFieldValue(this, "mCurrentConfig"));
                //替换window
                LayoutInflater pluginLayoutInflater = ((Window) ReflectUtils.getFieldValue(target, "mWindow")).getLayoutInflater();
                // After attach the plugin has its own window, but only the host's window is shown.
                // The host window therefore takes the plugin's inflater and context, and its
                // callback sends input and window events to the plugin.
                Window hostWindow = (Window) ReflectUtils.getFieldValue(this, "mWindow");
                ReflectUtils.setFieldValue(hostWindow, "mLayoutInflater", pluginLayoutInflater);
                ReflectUtils.setFieldValue(hostWindow, "mContext", target);
                hostWindow.setCallback(target);
                // The plugin then points at the host's window and window manager, so
                // setContentView in the plugin fills the visible window.
                ReflectUtils.setFieldValue(target, "mWindow", ReflectUtils.getFieldValue(this, "mWindow"));
                ReflectUtils.setFieldValue(target, "mWindowManager", ReflectUtils.getFieldValue(this, "mWindowManager"));
                Context baseContext = getBaseContext();
                // Setting the outer context to the plugin makes the shared base context report the
                // plugin as its outer context.
                ReflectUtils.setFieldValue(baseContext, "mOuterContext", target);
                ApplicationProxyBase.setContextPackageName(baseContext, ApplicationProxyBase.proxyPackageName);
            } catch (Exception ex) {
                ex.printStackTrace();
                finish();
                return;
            }
            Activity activity = (Activity) obj;
            if ((activityInfo != null) && (activity != null) && (this != null)) {
                try {
                    int themeId = activityInfo.getThemeResource();
                    if (themeId != 0) {
                        activity.setTheme(themeId);
                    }
                    // An unspecified orientation gives the plugin the sensor's instead.
                    if (activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(activityInfo.screenOrientation);
                    }
                    ((ActivityInfo) ReflectUtils.getFieldValue(this, "mActivityInfo")).configChanges = activityInfo.configChanges;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            method = (Method) cachedMethods.get("performCreate");
            if (method != null) {
                // The saved state is always null, so a plugin recreated by the system starts
                // without its saved Bundle.
                method.invoke(obj, ((Bundle) null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin is notified before the host's super call. Any failure is only printed.
        Method method = (Method) cachedMethods.get("onActivityResult");
        if (method != null) {
            try {
                method.invoke(pluginActivity, requestCode, resultCode, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Unlike pause, stop and destroy, the start-side callbacks run super first and then
        // forward. The plugin therefore follows the host when moving up and precedes it when
        // moving down.
        super.onConfigurationChanged(configuration);
        Method method = (Method) cachedMethods.get("onConfigurationChanged");
        if (method != null) {
            try {
                method.invoke(pluginActivity, configuration);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationProxy.getInstance().registerActivity(this);
        super.onCreate(savedInstanceState);
        // A null plugin path means no plugin is loaded, so the host closes immediately.
        if (ApplicationProxy.pluginApkPath == null) {
            finish();
            return;
        }
        Intent target_intent = getIntent();
        targetClassName = target_intent.getStringExtra("extra.class");
        launchMode = target_intent.getIntExtra("extra.launchMode", 0);
        if (targetClassName == null) {
            // no class given: use the first activity that has a matching intent filter
            PluginPackage pkg = ApplicationProxy.pluginPackage;
            ActivityInfo activityInfo = null;
            // Without a class extra, this uses the first activity in manifest order that has at
            // least one enabled intent filter. If none is found, nothing is launched and the host
            // stays open empty.
            search:
            for (int i = 0; i <= pkg.activities.size() - 1; i++) {
                ActivityComponent activity =
                        (ActivityComponent) pkg.activities.get(i);
                if (activity.intents != null) {
                    for (int j = 0; j <= activity.intents.size() - 1; j++) {
                        PackageParser.ActivityIntentInfo intentInfo = (PackageParser.ActivityIntentInfo) activity.intents.get(j);
                        if (intentInfo.enabled) {
                            activityInfo = PackageParser.generateActivityInfo(activity, 0);
                            break search;
                        }
                    }
                }
            }
            if (activityInfo != null) {
                targetClassName = activityInfo.name;
                launchPluginActivity(targetClassName);
            }
        } else {
            launchPluginActivity(targetClassName);
        }
    }

    @Override
    protected void onDestroy() {
        // The plugin is destroyed before the host's super.onDestroy.
        Method method = (Method) cachedMethods.get("performDestroy");
        if (method != null) {
            try {
                method.invoke(pluginActivity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
        // Only non-multiple launch modes were registered by class name, so only those are removed
        // here. A null class name means no plugin was chosen.
        if ((targetClassName != null) && (launchMode != ActivityInfo.LAUNCH_MULTIPLE)) {
            ApplicationProxy.getInstance().unregisterActivityProxy(targetClassName, launchMode);
        }
        ApplicationProxy.getInstance().unregisterActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Method method = (Method) cachedMethods.get("onNewIntent");
        if (method != null) {
            try {
                method.invoke(pluginActivity, intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // performRestart is forwarded here, and the flag set on success stops the following
        // onStart from starting the plugin a second time.
        Method method = (Method) cachedMethods.get("performRestart");
        if (method != null) {
            try {
                method.invoke(pluginActivity);
                restarted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Method method = (Method) cachedMethods.get("performResume");
        if (method != null) {
            try {
                method.invoke(pluginActivity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        // The plugin pauses before the host does.
        Method method = (Method) cachedMethods.get("performPause");
        if (method != null) {
            try {
                method.invoke(pluginActivity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first onStart after a successful restart is skipped. Later starts forward
        // performStart as usual.
        if (restarted) {
            restarted = false;
        } else {
            Method method = (Method) cachedMethods.get("performStart");
            if (method != null) {
                try {
                    method.invoke(pluginActivity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // The plugin stops before the host's super.onStop.
        Method method = (Method) cachedMethods.get("performStop");
        if (method != null) {
            try {
                method.invoke(pluginActivity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onStop();
    }
}
