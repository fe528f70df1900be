/*
 * Intercepts calls on an activity-manager object through a reflection proxy and rewrites selected
 * calls before they reach the wrapped target held by the superclass. The constructor maps each
 * listed method name to a private handler of the same name. invoke looks up each incoming call by
 * name and either runs that handler or forwards the call unchanged through super.invoke. Handlers
 * swap in proxy Intents from ApplicationProxy, restore original Intents, rename packages in
 * results, or drop some calls. argOffset, fixed at construction from the SDK level, shifts where
 * startActivity finds its Intent.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

/**
 * 拦截IActivityManager接口方法的调用
 */

final class ActivityManagerProxy extends ProxyInvocationHandler {

    /**
     * Index shift for startActivity's Intent. On SDK 18 and above it is 1, so the Intent is read
     * from args[2]; otherwise it is 0 and the Intent is read from args[1].
     */
    private final int argOffset;

    /**
     * Maps a method name to its private handler Method. Keys are bare names, so every overload
     * that shares a name goes to the same handler, and names missing from the map pass through.
     */
    private final HashMap methodHandlers = new HashMap();

    public ActivityManagerProxy(Object o) {
        super(o);
        if (ReflectUtils.sdkInt >= 18) {
            this.argOffset = 1;
        } else {
            this.argOffset = 0;
        }
        String[] methodNames = {"startActivity", "startService", "stopService", "bindService", "unbindService", "publishService", "unbindFinished", "getServices", "overridePendingTransition", "broadcastIntent", "getTasks", "checkPermission", "getIntentSender", "getContentProvider", "registerReceiver"};
        for (String methodName : methodNames) {
            try {
                // Each handler must be declared on this class with exactly (Object, Method,
                // Object[]). A name without such a method is logged and skipped, so that call
                // passes through unchanged.
                Method method = getClass().getDeclaredMethod(methodName, new Class[]{Object.class, Method.class, Object[].class});
                method.setAccessible(true);
                methodHandlers.put(methodName, method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] args) {
        try {
            // The proxy instance obj is ignored. Handlers receive the wrapped target as their
            // first argument, and their own super.invoke calls forward to it.
            Method handlerMethod = (Method) methodHandlers.get(method.getName());
            if (handlerMethod != null) {
                return handlerMethod.invoke(this, target, method, args);
            }
            return super.invoke(target, method, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the handler's own exception rather
            // than an InvocationTargetException.
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw sneakyThrow(...). The
        // method always throws and never returns.
        throw (T) thrown;
    }

    @SuppressWarnings("all")
    private Object startActivity(Object proxy, Method method, Object[] args) {
        // The cast fails if this slot holds something other than an Intent. A null Intent is
        // allowed and skips the APK check.
        Intent src = (Intent) args[argOffset + 1];
        String action = src != null ? src.getAction() : null;
        String type = src != null ? src.getType() : null;

        // an ACTION_VIEW Intent with MimeType "application/vnd.android.package-archive"
        // is only passed on when isWhitelistedApk accepts its uri
        if (action != null && type != null && action.equals(Intent.ACTION_VIEW) && type.equals("application/vnd.android.package-archive")) {
            String uri = src != null ? src.getDataString() : null;
            // A rejected APK view returns 0 without calling the target, so the view is never
            // started.
            if (!isWhitelistedApk(uri)) {
                return 0;
            }
        }

        // A null result means no proxy Intent applies, and the original Intent is forwarded
        // unchanged.
        Intent modified = ApplicationProxy.getInstance().getActivityProxyIntent(src);
        if (modified != null) {
            int flag = modified.getFlags();
            String malfunctionFlagAction = modified.getAction();
            if (malfunctionFlagAction != null && malfunctionFlagAction.equals("com.galtenor.kxqp.platform.gameplugin.ACTIVITY")) {
                // The AND below clears exactly these two flags and keeps all other flags.
                int malfunctionFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                // Example: flags 0x10000000|0x20000000|0x00020000 (NEW_TASK, SINGLE_TOP,
                // REORDER_TO_FRONT) become 0x10000000. When neither flag is set, the Intent is
                // left as it is.
                if ((flag & malfunctionFlag) != 0) {
                    flag &= ~malfunctionFlag;
                    modified.setFlags(flag);
                }
            }
            // The proxy Intent goes into the same slot that was read above, so the target receives
            // the proxy instead of the original.
            args[argOffset + 1] = modified;
        }

        return super.invoke(proxy, method, args);
    }

    /**
     * Returns true when the host package name contains the first keyword, whatever the uri is.
     * Otherwise it parses the APK at uri and accepts it only if that package name contains the
     * second keyword. A null uri or any exception gives false.
     */
    private static boolean isWhitelistedApk(String uri) {
        try {
            String hostPackageName = ApplicationProxy.getInstance().getPackageName().toLowerCase();
            String[] keywords = new String[]{"cooee"};
            for (String whitelistedPackage : keywords) {
                if (hostPackageName.contains(whitelistedPackage)) {
                    return true;
                }
            }
            if (uri != null) {
                uri = uri.replace("file://", "");
                PackageInfo packageInfo = ApplicationProxy.getInstance().getPackageManager().getPackageArchiveInfo(uri, PackageManager.GET_ACTIVITIES);
                // If the archive cannot be parsed, packageInfo is null. The resulting exception is
                // caught below and turned into false.
                String pluginPackageName = packageInfo.packageName.toLowerCase();
                keywords = new String[]{"pay"};
                for (String whitelistedPackage : keywords) {
                    if (pluginPackageName.contains(whitelistedPackage)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    private Object startService(Object o, Method method, Object[] args) {
        // Unlike startActivity, this Intent index is fixed at 1 on every SDK level. A null from
        // toServiceProxyIntent leaves the call unchanged.
        Intent intent = (Intent) args[1];
        Intent modified = ApplicationProxy.getInstance().toServiceProxyIntent(intent);
        if (modified != null) {
            args[1] = modified;
        }
        return super.invoke(o, method, args);
    }

    private Object stopService(Object o, Method method, Object[] args) {
        Intent intent = (Intent) args[1];
        // Uses findServiceProxyIntent rather than toServiceProxyIntent. A null result forwards the
        // original Intent.
        Intent modified = ApplicationProxy.getInstance().findServiceProxyIntent(intent);
        if (modified != null) {
            args[1] = modified;
        }
        return super.invoke(o, method, args);
    }

    private Object bindService(Object o, Method method, Object[] args) {
        // bindService carries its Intent at index 2, one slot later than startService.
        Intent intent = (Intent) args[2];
        Intent modified = ApplicationProxy.getInstance().toServiceProxyIntent(intent);
        if (modified != null) {
            args[2] = modified;
        }
        return super.invoke(o, method, args);
    }

    private Object unbindService(Object o, Method method, Object[] args) {
        // Forwards the call with its arguments unchanged.
        return super.invoke(o, method, args);
    }

    private Object publishService(Object o, Method method, Object[] args) {
        Intent intent = (Intent) args[1];
        if (intent != null) {
            // A proxy Intent carries the original Intent in this extra. When the extra is present,
            // it is removed and the original replaces the proxy in args[1]; without it, the Intent
            // is forwarded as is.
            Intent originalIntent = (Intent) intent.getParcelableExtra("extra.proxy.intent");
            if (originalIntent != null) {
                intent.removeExtra("extra.proxy.intent");
                args[1] = originalIntent;
            }
        }
        return super.invoke(o, method, args);
    }

    private Object unbindFinished(Object o, Method method, Object[] args) {
        Intent intent = (Intent) args[1];
        if (intent != null) {
            // Restores the original Intent at index 1 in the same way as publishService.
            Intent originalIntent = (Intent) intent.getParcelableExtra("extra.proxy.intent");
            if (originalIntent != null) {
                intent.removeExtra("extra.proxy.intent");
                args[1] = originalIntent;
            }
        }
        return super.invoke(o, method, args);
    }

    @SuppressWarnings("all")
    private Object getServices(Object o, Method method, Object[] args) {
        // Changes the target's list in place and returns it. Only entries in the proxy package
        // whose class has a mapped name are rewritten.
        List info = (List) super.invoke(o, method, args);
        for (int i = 0; i < info.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = (ActivityManager.RunningServiceInfo) info.get(i);
            String pn = serviceInfo.service.getPackageName();
            if (pn != null && pn.equals(ApplicationProxy.proxyPackageName)) {
                String className = ApplicationProxy.getInstance().getServiceProxyNameByClassName(serviceInfo.service.getClassName());
                if (className != null) {
                    // Example: a running service proxyPackageName/S whose mapped name is N is
                    // reported as pluginPackageName/N.
                    serviceInfo.service = new ComponentName(ApplicationProxy.pluginPackageName, className);
                }
            }
        }
        return info;
    }

    private Object overridePendingTransition(Object o, Method method, Object[] args) {
        // The call never reaches the target, so the requested transition is dropped.
        return null;
    }

    private Object broadcastIntent(Object o, Method method, Object[] args) {
        Intent intent = (Intent) args[1];
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
            // A shortcut-install broadcast is swallowed, and 0 is returned without calling the
            // target.
            return 0;
        }
        return super.invoke(o, method, args);
    }

    @SuppressWarnings("all")
    private Object getTasks(Object o, Method method, Object[] args) {
        List info = (List) super.invoke(o, method, args);
        // Only the first task in the list is examined. A null or empty list is returned unchanged.
        ActivityManager.RunningTaskInfo runningTaskInfo = info != null && !info.isEmpty() ? (ActivityManager.RunningTaskInfo) info.get(0) : null;
        if (runningTaskInfo != null && runningTaskInfo.numActivities > 0) {
            String baseClassNameOnBackStack = runningTaskInfo.baseActivity != null ? runningTaskInfo.baseActivity.getClassName() : null;
            if (baseClassNameOnBackStack != null && (baseClassNameOnBackStack.endsWith("KXQP") || baseClassNameOnBackStack.endsWith("PlatformDebugActivity"))) {
                // Subtracts one activity when the task's base activity class name ends with either
                // suffix.
                runningTaskInfo.numActivities--;
            }
            String topActivityPackageName = runningTaskInfo.topActivity != null ? runningTaskInfo.topActivity.getPackageName() : null;
            if (topActivityPackageName != null && ApplicationProxy.proxyPackageName.equals(topActivityPackageName)) {
                // A top activity in the proxy package is reported under the plugin package name
                // with the same class name.
                runningTaskInfo.topActivity = new ComponentName(ApplicationProxy.pluginPackageName, runningTaskInfo.topActivity.getClassName());
            }
        }
        return info;
    }

    private Object checkPermission(Object o, Method method, Object[] args) {
        return super.invoke(o, method, args);
    }

    private Object getIntentSender(Object o, Method method, Object[] args) {
        String packageName = (String) args[1];
        // The package argument at index 1 is always replaced by the result of mapToPluginPackage.
        args[1] = mapToPluginPackage(packageName);
        return super.invoke(o, method, args);
    }

    private Object getContentProvider(Object o, Method method, Object[] args) {
        Object holder = super.invoke(o, method, args);
        // Below SDK 18, the holder is returned exactly as the target gave it.
        if (ReflectUtils.sdkInt >= 18) {
            try {
                Class holderClass = Class.forName("android.app.IActivityManager$ContentProviderHolder");
                if (holderClass.isInstance(holder)) {
                    Object provider = ReflectUtils.getFieldValue(holder, "provider");
                    if (provider != null) {
                        Class iContentProviderClass = Class.forName("android.content.IContentProvider");
                        // Replaces the provider field with a dynamic proxy that implements
                        // IContentProvider, so later calls on it go through ContentProviderProxy.
                        Object proxyProvider = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{iContentProviderClass}, new ContentProviderProxy(provider));
                        ReflectUtils.setFieldValue(holder, "provider", proxyProvider);
                    }
                }
            } catch (Exception e) {
                // Any reflection failure leaves the holder unwrapped, and it is still returned.
                e.printStackTrace();
            }
        }
        return holder;
    }

    private Object registerReceiver(Object o, Method method, Object[] args) {
        // The argument is rewritten only when the slot holds a String; null and other types are
        // forwarded as is.
        if (args[1] instanceof String) {
            String packageName = (String) args[1];
            args[1] = mapToPluginPackage(packageName);
        }
        return super.invoke(o, method, args);
    }

}
