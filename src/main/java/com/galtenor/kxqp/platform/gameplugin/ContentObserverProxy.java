/*
 * Wraps a target so that registerContentObserver calls with a null Uri are dropped, while every
 * other call passes through super.invoke. The constructor maps handler names to private methods of
 * the same name. invoke dispatches on the called method's name and unwraps
 * InvocationTargetException so the real exception reaches the caller.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

final class ContentObserverProxy extends ProxyInvocationHandler {

    /**
     * Only registerContentObserver is registered. If its lookup fails, the call passes through
     * unfiltered.
     */
    private final HashMap handlerCache = new HashMap();

    public ContentObserverProxy(Object o) {
        super(o);
        String[] methodNames = {"registerContentObserver"};
        for (String methodName : methodNames) {
            try {
                Method method = getClass().getDeclaredMethod(methodName, new Class[]{Object.class, Method.class, Object[].class});
                method.setAccessible(true);
                handlerCache.put(methodName, method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] args) {
        try {
            Method handlerMethod = (Method) handlerCache.get(method.getName());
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

    private Object registerContentObserver(Object o, Method method, Object[] args) {
        Uri uri = (Uri) args[0];
        // A null Uri returns null without calling the target, so no observer is registered.
        if (uri == null) {
            return null;
        }
        return super.invoke(o, method, args);
    }
}
