/*
 * Invocation handler with no per-method dispatch: every call reaches the target, and only
 * one-argument calls can be changed.
 */
package com.galtenor.kxqp.platform.gameplugin;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 若唯一的参数是插件包名，则替换为 mapToPluginPackage 的结果
 */

final class SingleArgPackageProxy extends ProxyInvocationHandler {

    private final HashMap handlerCache = new HashMap();

    public SingleArgPackageProxy(Object o) {
        super(o);
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] args) {
        // Calls with zero or several arguments, or with one argument that is not a String, are
        // forwarded untouched. The args array is changed in place.
        if (args != null && args.length == 1 && args[0] instanceof String) {
            String packageName = (String) args[0];
            if (ApplicationProxy.pluginPackageName.equals(packageName)) {
                args[0] = mapToPluginPackage((String) args[0]);
            }
        }
        return super.invoke(target, method, args);
    }
}
