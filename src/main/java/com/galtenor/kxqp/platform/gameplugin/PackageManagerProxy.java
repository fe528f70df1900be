/*
 * Answers package-manager queries about the plugin from the parsed plugin package held by
 * ApplicationProxy, falling back to the wrapped target. Calls are dispatched by name to private
 * handlers, as in the other proxies. Lookup handlers check whether the requested package is null
 * or the plugin's, build an answer with PackageParser or the two intent resolvers, and forward to
 * the target only when that yields nothing. Other handlers rename a package argument or add the
 * plugin to the installed-package list the target returns.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galtenor.kxqp.platform.gameplugin.utils.ActivityIntentResolver;
import com.galtenor.kxqp.platform.gameplugin.utils.PackageParser;
import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;
import com.galtenor.kxqp.platform.gameplugin.utils.ServiceIntentResolver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * 拦截IPackageManager接口方法的调用,并不能完全拦截
 */

final class PackageManagerProxy extends ProxyInvocationHandler {

    /**
     * Matches Intents against the plugin's activity list, and also against its receiver list in
     * queryIntentReceivers.
     */
    private final ActivityIntentResolver intentResolver = new ActivityIntentResolver();

    /**
     * Matches Intents against the plugin's service list.
     */
    private final ServiceIntentResolver serviceResolver = new ServiceIntentResolver();

    /**
     * 方便使用反射
     */
    private final HashMap methodHandlers = new HashMap();

    public PackageManagerProxy(Object o) {
        super(o);
        String[] methodNames = { "getApplicationInfo", "getActivityInfo", "getPackageInfo", "queryIntentActivities", "resolveIntent", "queryIntentServices", "resolveService", "getInstalledPackages", "checkPermission", "getInstallerPackageName", "queryIntentReceivers","setApplicationEnabledSetting"};
        for (String methodName : methodNames) {
            try {
                // A name with no matching (Object, Method, Object[]) handler is logged and
                // skipped, so that call goes to the target unchanged.
                Method method = getClass().getDeclaredMethod(methodName, new Class[]{Object.class, Method.class, Object[].class});
                method.setAccessible(true);
                methodHandlers.put(methodName, method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        try {
            // As in the other proxies, the proxy argument is unused, and handlers receive the
            // wrapped target.
            Method handlerMethod = (Method) methodHandlers.get(method.getName());
            if (handlerMethod != null) {
                return handlerMethod.invoke(this, target, method, args);
            }
            return super.invoke(target, method, args);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private Object setApplicationEnabledSetting(Object proxy, Method method, Object[] args) {

        if(ReflectUtils.sdkInt >= 18)//4.3以上
        {
            // On SDK 18 and above, the package argument sits at index 4 and is renamed. Below
            // that, the call is forwarded unchanged.
            String packName = (String) args[4];
            args[4] = mapToPluginPackage(packName);
        }
        return super.invoke(proxy, method, args);
    }

    /**
     * 拦截插件包的应用信息请求,获取失败时转交给宿主
     */
    private Object getApplicationInfo(Object proxy, Method method, Object[] args) {
        String packageName = (String) args[0];
        int flags = (Integer) args[1];

        // A null package is treated as a request for the plugin.
        if (packageName == null || isPluginPackage(packageName)) {
            // When generateApplicationInfo returns null, the request falls through to the target.
            Object applicationInfo = PackageParser.generateApplicationInfo(ApplicationProxy.pluginPackage, flags);
            if (applicationInfo != null) {
                return applicationInfo;
            }
        }

        return super.invoke(proxy, method, args);
    }

    private Object getActivityInfo(Object proxy, Method method, Object[] args) {
        ComponentName componentName = (ComponentName) args[0];
        int flags = (Integer) args[1];

        String packageName = componentName.getPackageName();
        if (packageName == null || isPluginPackage(packageName)) {
            // Looked up by class name alone in the plugin package. A null result falls through to
            // the target.
            Object activityInfo = ApplicationProxy.pluginPackage.getActivityInfo(componentName.getClassName(), flags);
            if (activityInfo != null) {
                return activityInfo;
            }
        }
        return super.invoke(proxy, method, args);
    }

    private Object getPackageInfo(Object proxy, Method method, Object[] args) {

        String packageName = (String) args[0];
        int flags = (Integer) args[1];

        if (packageName == null || isPluginPackage(packageName)) {
            Object obj = null;
            // With flags equal to Integer.MIN_VALUE, the result is a bare PackageInfo whose only
            // set field holds the proxy package name. Any other flags get the full plugin info.
            if (flags == Integer.MIN_VALUE) {
                // bare instance carrying only the proxy package name
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.packageName = new String(ApplicationProxy.proxyPackageName);
                obj = packageInfo;
            } else {
                // get plugin packageInfo.
                obj = PackageParser.generatePackageInfo(ApplicationProxy.pluginPackage, flags);
            }
            if (obj != null) {
                return obj;
            }
        }
        // For these two package names, null is returned instead of the target's answer.
        if (packageName.equals("com.google.android.gms") || packageName.equals("com.android.vending")) {
            return null;
        }

        return super.invoke(proxy, method, args);
    }

    @SuppressWarnings("all")
    private Object queryIntentActivities(Object proxy, Method method, Object[] args) {
        Intent intent = (Intent) args[0];
        String resolvedType = (String) args[1];
        int flags = (Integer) args[2];

        String packageName = getPackageFromIntent(intent);

        if (packageName == null || isPluginPackage(packageName)) {
            // A null or empty match list falls through to the target rather than being returned.
            List ret = intentResolver.queryIntent(intent, resolvedType, flags, ApplicationProxy.pluginPackage.activities);
            if (ret != null && ret.size() > 0) {
                return ret;
            }
        }


        return super.invoke(proxy, method, args);
    }

    @SuppressWarnings("all")
    private Object queryIntentReceivers(Object proxy, Method method, Object[] args) {
        Intent intent = (Intent) args[0];
        String resolvedType = (String) args[1];
        int flags = (Integer) args[2];

        String packageName = getPackageFromIntent(intent);

        if (packageName == null || isPluginPackage(packageName)) {
            // Receivers are matched with the activity resolver, over the plugin's receiver list.
            List ret = intentResolver.queryIntent(intent, resolvedType, flags, ApplicationProxy.pluginPackage.receivers);
            if (ret != null && ret.size() > 0) {
                return ret;
            }
        }

        return super.invoke(proxy, method, args);
    }

    @SuppressWarnings("all")
    private Object queryIntentServices(Object proxy, Method method, Object[] args) {
        Intent intent = (Intent) args[0];
        String mimeType = (String) args[1];
        int flags = (Integer) args[2];

        String packageName = getPackageFromIntent(intent);

        if (packageName == null || isPluginPackage(packageName)) {
            // Services use the service resolver, and an empty result again defers to the target.
            List ret = serviceResolver.queryIntent(intent, mimeType, flags, ApplicationProxy.pluginPackage.services);
            if (ret != null && ret.size() > 0) {
                return ret;
            }
        }

        return super.invoke(proxy, method, args);
    }

    private Object resolveIntent(Object proxy, Method method, Object[] args) {
        Intent intent = (Intent) args[0];
        String mimeType = (String) args[1];
        int flags = (Integer) args[2];

        String packageName = getPackageFromIntent(intent);

        if (packageName == null || isPluginPackage(packageName)) {
            List activities = intentResolver.queryIntent(intent, mimeType, flags, ApplicationProxy.pluginPackage.activities);
            if (activities != null && activities.size() > 0) {
                // When several activities match, a warning is logged and the first match is
                // returned.
                if (activities.size() > 1) {
                    Log.w("IPM", "\n\n #### resolveIntent    _result.size() > 1 #### \n\n\n");
                }
                Object ai = activities.get(0);
                return ai;
            }
        }
        return super.invoke(proxy, method, args);
    }

    private Object resolveService(Object proxy, Method method, Object[] args) {
        Intent intent = (Intent) args[0];
        String mimeType = (String) args[1];
        int flags = (Integer) args[2];

        String packageName = getPackageFromIntent(intent);

        if (packageName == null || isPluginPackage(packageName)) {
            List services = serviceResolver.queryIntent(intent, mimeType, flags, ApplicationProxy.pluginPackage.services);
            if (services != null && services.size() > 0) {
                if (services.size() > 1) {
                    Log.w("IPM", "\n\n #### resolveService    _result.size() > 1 #### \n\n\n");
                }
                // Applies the same first-match rule as resolveIntent, over the plugin's services.
                return services.get(0);
            }
        }

        return super.invoke(proxy, method, args);
    }

    @SuppressWarnings("all")
    private Object getInstalledPackages(Object proxy, Method method, Object[] args) {
        // The target is called first, and its slice is then changed so the plugin appears in the
        // returned list.
        Object resultSlice = super.invoke(proxy, method, args);
        int flags = (Integer) args[0];

        try {
            if (ReflectUtils.sdkInt >= 18) //4.3+
            {
                // On SDK 18 and above, the plugin's PackageInfo is added to the slice's mList
                // field.
                PackageInfo info = PackageParser.generatePackageInfo(ApplicationProxy.pluginPackage, flags);
                List<PackageInfo> list = (List<PackageInfo>) ReflectUtils.getFieldValue(resultSlice, "mList");
                list.add(info);
            } else {
                //get fields
                boolean _mIsLastSlice = (boolean) ReflectUtils.getFieldValue(resultSlice, "mIsLastSlice");
                // Below SDK 18, the plugin is appended only to the last slice. The parcel position
                // is first moved to its end so that append writes after the existing data.
                if (_mIsLastSlice) {
                    // append the plugin package to the end of the parceled slice
                    Method appendMethod = Class.forName("android.content.pm.ParceledListSlice").getDeclaredMethod("append", new Class[]{Parcelable.class});
                    PackageInfo info = PackageParser.generatePackageInfo(ApplicationProxy.pluginPackage, flags);
                    Parcel _mParcel = (Parcel) ReflectUtils.getFieldValue(resultSlice, "mParcel");
                    _mParcel.setDataPosition(_mParcel.dataSize());
                    appendMethod.invoke(resultSlice, info);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and other Throwables are swallowed. Either way, the target's
            // slice is returned in whatever state it reached.
            e.printStackTrace();
        } catch (Throwable th) {

        }
        return resultSlice;
    }

    private Object getInstallerPackageName(Object proxy, Method method, Object[] args) {
        String packageName = (String) args[0];
        // The package name argument at index 0 is renamed before forwarding.
        args[0] = mapToPluginPackage(packageName);
        return super.invoke(proxy, method, args);
    }

    private Object checkPermission(Object proxy, Method method, Object[] args) {
        String packageName = (String) args[1];
        // Here the package name is the second argument, so index 1 is renamed.
        args[1] = mapToPluginPackage(packageName);

        return super.invoke(proxy, method, args);
    }
}
