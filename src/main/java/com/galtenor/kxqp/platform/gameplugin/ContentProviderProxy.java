/*
 * Invocation handler that ActivityManagerProxy.getContentProvider uses to wrap a provider. Every
 * call is forwarded to the target, sometimes with its first argument rewritten.
 */
package com.galtenor.kxqp.platform.gameplugin;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * IContentProvider 代理：SDK 18 及以上时，若第一个参数是插件包名则替换为 mapToPluginPackage 的结果
 */

final class ContentProviderProxy extends ProxyInvocationHandler {

    private final HashMap handlerCache = new HashMap();

    /**
     * Computed once at construction. Below SDK 18, every call is forwarded unchanged.
     */
    private final boolean isModernSdk;

    public ContentProviderProxy(Object o) {
        super(o);
        if (ReflectUtils.sdkInt >= 18) {
            isModernSdk = true;
        } else {
            isModernSdk = false;
        }
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] args) {
        if (isModernSdk && args != null && args.length > 0 && args[0] instanceof String) {
            String packageName = (String) args[0];
            // Only an exact match with pluginPackageName is rewritten. The args array is changed
            // in place before forwarding.
            if (ApplicationProxy.pluginPackageName.equals(packageName)) {
                args[0] = mapToPluginPackage((String) args[0]);
            }
        }
        return super.invoke(target, method, args);
    }
}
