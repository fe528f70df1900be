/*
 * Intercepts notification-manager calls by name. Posting a notification is answered locally and
 * never reaches the target. The two cancel calls are forwarded with their package argument passed
 * through mapToPluginPackage. Dispatch uses the same name-to-handler map and exception unwrapping
 * as the other proxies, and argOffset, chosen from the SDK level, shifts where the posting call's
 * arguments sit.
 */
package com.galtenor.kxqp.platform.gameplugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

final class NotificationManagerProxy extends ProxyInvocationHandler {

    /**
     * 1 on SDK 18 and above, else 0. With 1, the id is read from args[3] and the out array from
     * args[5]; with 0, from args[2] and args[4].
     */
    private final int argOffset;
    /**
     * Maps a handler name to its method. Names whose handler is not found pass through.
     */
    private final HashMap methodHandlers = new HashMap();

    public NotificationManagerProxy(Object o) {
        super(o);
        if (com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils.sdkInt >= 18) {
            argOffset = 1;
        } else {
            argOffset = 0;
        }
        String[] methodNames = new String[]{"enqueueNotificationWithTag", "cancelAllNotifications", "cancelNotificationWithTag"};
        for (String methodName : methodNames) {
            try {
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

    private Object enqueueNotificationWithTag(Object o, Method method, Object[] args) {
        int id = (Integer) args[this.argOffset + 2];
        // report the id back through the out array without posting the notification
        ((int[]) args[this.argOffset + 4])[0] = id;
        // Returning null without calling super.invoke means the target never sees the
        // notification.
        return null;
    }

    private Object cancelAllNotifications(Object o, Method method, Object[] args) {
        String packageName = (String) args[0];
        // Unlike the enqueue handler, both cancel handlers read the package from args[0] with no
        // offset.
        args[0] = mapToPluginPackage(packageName);
        return super.invoke(o, method, args);
    }

    private Object cancelNotificationWithTag(Object o, Method method, Object[] args) {
        String packageName = (String) args[0];
        args[0] = mapToPluginPackage(packageName);
        return super.invoke(o, method, args);
    }
}
