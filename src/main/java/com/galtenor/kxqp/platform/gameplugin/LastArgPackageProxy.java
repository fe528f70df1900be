/*
 * Invocation handler with no per-method dispatch: every call is forwarded to the target held by
 * the superclass.
 */
package com.galtenor.kxqp.platform.gameplugin;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 若最后一个参数是插件包名，则替换为 mapToPluginPackage 的结果
 */

final class LastArgPackageProxy extends ProxyInvocationHandler {

    private final HashMap handlerCache = new HashMap();

    public LastArgPackageProxy(Object o) {
        super(o);
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] args) {
        // Example: for args (7, pluginPackageName), only args[1] is checked and rewritten. A null
        // or empty args array, or a last argument that is not a String, is forwarded untouched.
        if (args != null && args.length > 0 && args[(args.length - 1)] instanceof String) {
            String packageName = (String) args[(args.length - 1)];
            if (ApplicationProxy.pluginPackageName.equals(packageName)) {
                args[args.length - 1] = mapToPluginPackage((String) args[(args.length - 1)]);
            }
        }
        return super.invoke(target, method, args);
    }
}
