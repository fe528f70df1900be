package com.galtenor.kxqp.platform.gameplugin;

import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ProxyInvocationHandler implements InvocationHandler {

	public final Object target;
	
	public ProxyInvocationHandler(Object t) {
		target = t;
	}
	
	/**
	 * Prefers the component's package and falls back to the intent's package. A null intent gives
	 * null.
	 */
	public static String getPackageFromIntent(Intent intent) {
		String pkg = null;
		if (intent != null) {
            ComponentName cn = intent.getComponent();
            if (cn != null) {
                pkg = cn.getPackageName();
            }
            if (pkg == null) {
                pkg = intent.getPackage();
            }
        }
		return pkg;
	}
	
	/**
	 * Only the plugin package name is changed, to the proxy package name. Anything else, including
	 * null, comes back unchanged.
	 */
	public static String mapToPluginPackage(String pkg) {
		if (pkg != null 
				&& pkg.equals(ApplicationProxy.pluginPackageName)) {
			return ApplicationProxy.proxyPackageName;
		}
		return pkg;
	}
	
	/**
	 * True for either the proxy or the plugin package name. A null pkg gives false.
	 */
	public static boolean isPluginPackage(String pkg) {
		if (ApplicationProxy.proxyPackageName.equals(pkg) 
				|| ApplicationProxy.pluginPackageName.equals(pkg)) {
			return true;
		}
		return false;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
        // Unwraps InvocationTargetException so the caller gets the exception the invoked method
        // threw. Checked exceptions are rethrown undeclared, so subclasses call this freely.
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw ProxyInvocationHandler.<RuntimeException>rethrow(e.getTargetException());
        } catch (Exception e) {
            throw ProxyInvocationHandler.<RuntimeException>rethrow(e);
        }
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
