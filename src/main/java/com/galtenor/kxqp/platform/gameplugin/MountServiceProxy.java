/*
 * Watches transact calls on a wrapped binder object. When the transaction code equals the mkdirs
 * code read by reflection from the stub class, the request parcel is decoded, its two path strings
 * are rewritten toward the plugin, and the parcel is rewritten in place before forwarding. All
 * other calls pass straight through.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.os.Parcel;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.lang.reflect.Method;

/**
 * 监控代理 ： 存储服务 (外部存储服务) IMountService$Stub
 */

final class MountServiceProxy extends ProxyInvocationHandler {

    /**
     * Static and shared by every instance; each constructor reloads it. While it is zero or below,
     * no transaction is rewritten.
     */
    private static int transactionCode = -1;

    /**
     * Interface token checked on read and written back. While it is null, interception is off.
     */
    private static String descriptor = null;

    public MountServiceProxy(Object o) {
        super(o);
        transactionCode = ReflectUtils.getStaticIntField("android.os.storage.IMountService$Stub", "TRANSACTION_mkdirs", true);
        descriptor = (String) ReflectUtils.getStaticFieldValue("android.os.storage.IMountService$Stub", "DESCRIPTOR", true);
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] args) {
        if (descriptor != null && transactionCode > 0 && method.getName().equals("transact")) {
            // As in IBinder.transact, args[0] is the transaction code and args[1] is the request
            // parcel.
            int code = (Integer) args[0];
            Parcel _data = (Parcel) args[1];
            if (code == transactionCode) {
                // rewrite the mkdirs parcel in place
                _data.setDataPosition(0);
                // Reading restarts at 0 so the interface token is consumed before the two strings.
                // enforceInterface throws if the token does not match.
                _data.enforceInterface(descriptor);
                String oldPath = _data.readString();
                String path = _data.readString();
                String mappedOldPath = mapToPluginPackage(oldPath);
                String pluginPath = ReflectUtils.getPluginPath(ApplicationProxy.proxyPackageName, ApplicationProxy.pluginPackageName);
                // Example: with path /root/A/files and oldPath A, the path becomes /root/P/files
                // for plugin path P. A path that already contains P is left alone.
                if (path.indexOf(pluginPath) < 0) {
                    path = path.replace(oldPath, pluginPath);
                }
                // Writing also restarts at 0, so the target reads the token followed by the
                // rewritten strings.
                _data.setDataPosition(0);
                _data.writeInterfaceToken(descriptor);
                _data.writeString(mappedOldPath);
                _data.writeString(path);
            }
        }
        return super.invoke(target, method, args);
    }

}
