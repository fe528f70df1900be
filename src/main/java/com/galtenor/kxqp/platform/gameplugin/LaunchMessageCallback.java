package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class LaunchMessageCallback implements Handler.Callback {

    private final Handler baseHandler;

    private final Object activityThread;

    private final HashMap activityRecords = new HashMap();

    private final HashMap serviceRecords = new HashMap();

    public LaunchMessageCallback(Handler handler, Object thread) {
        baseHandler = handler;
        activityThread = thread;
    }

    /**
     * Looks up the live Service for a token in ActivityThread.mServices; returns null if that
     * field can't be read or the token isn't there.
     */
    private Service findService(IBinder token) {
        Service service = null;
        Map mServices = (Map) ReflectUtils.getFieldValue(activityThread,
                "mServices");
        if (mServices != null)
            service = (Service) mServices.get(token);
        return service;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final boolean handleMessage(Message msg) {
        // Handles a launch or create case fully and returns early. Every other case only rewrites
        // msg.obj and falls through to the single base dispatch at the end.
        switch (msg.what) {
            // launch activity: swap the stub intent and activity info for the plugin's
            case 100:
                // The plugin class loader has to be set before reading the nested extras, or the
                // plugin's parcelable original intent can't be unparcelled.
                final Intent intent = (Intent) ReflectUtils.getFieldValue(msg.obj, "intent");
                if (intent != null)
                    intent.setExtrasClassLoader(ApplicationProxyBase.pluginClassLoader);
                Intent targetIntent = (Intent) intent
                        .getParcelableExtra("extra.org.intent");
                String className = intent.getStringExtra("extra.class");
                // No stub class extra means this is not a proxied launch, so the message goes to
                // normal dispatch unchanged.
                if (className == null)
                    break;
                final ActivityInfo activityInfo = ApplicationProxy.pluginPackage
                        .getActivityInfo(className, 0);
                ReflectUtils.setFieldValue(msg.obj, "intent", targetIntent);
                ReflectUtils.setFieldValue(msg.obj, "activityInfo", activityInfo);
                // The system took the stub's orientation, so the plugin's screenOrientation is
                // pushed onto the activity token before launch. Any reflection failure is only
                // printed and the launch goes ahead.
                IBinder binder = (IBinder) ReflectUtils.getFieldValue(msg.obj, "token");
                try {
                    Class clzServiceManager = Class.forName("android.app.ActivityManagerNative");
                    Method methodServiceManager = clzServiceManager
                            .getDeclaredMethod("getDefault");
                    methodServiceManager.setAccessible(true);
                    Object activityManager = methodServiceManager.invoke(null);

                    Class clzActivityManager = Class.forName("android.app.IActivityManager");
                    Method methodSet = clzActivityManager.getDeclaredMethod("setRequestedOrientation", IBinder.class, int.class);
                    Method methodGet = clzActivityManager.getDeclaredMethod("getRequestedOrientation", IBinder.class);
                    methodSet.setAccessible(true);
                    methodGet.setAccessible(true);
                    int currentOrientation = (Integer) methodGet.invoke(activityManager, binder);
                    if (currentOrientation != activityInfo.screenOrientation) {
                        methodSet.invoke(activityManager, binder, activityInfo.screenOrientation);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The record is built after dispatch, because the client record's activity field
                // is only filled in while the launch runs.
                baseHandler.handleMessage(msg);
                ActivityRecord r = new ActivityRecord();
                r.clientRecord = msg.obj;
                r.launchMode = intent.getIntExtra("extra.launchMode", 0);
                r.className = className;
                activityRecords.put(binder, r);
                r.activity = (Activity) ReflectUtils.getFieldValue(r.clientRecord, "activity");
                if (r.activity != null)
                    ApplicationProxy.getInstance().registerActivity(r.activity);
                return true;
            // destroy activity
            case 109:
                int code = msg.arg1;
                IBinder token = (IBinder) msg.obj;
                ActivityRecord record = (ActivityRecord) activityRecords.get(token);
                if (record != null) {
                    ApplicationProxy.getInstance().unregisterActivity(record.activity);
                    // Only a non-zero launch mode releases its proxy slot when the activity is
                    // destroyed.
                    if (record.launchMode != ActivityInfo.LAUNCH_MULTIPLE)
                        ApplicationProxy.getInstance().unregisterActivityProxy(record.className,
                                record.launchMode);
                    activityRecords.remove(token);
                }
                break;
            // create service: let the stub be created, then replace it with the plugin's service
            case 114:
                IBinder t = (IBinder) ReflectUtils.getFieldValue(msg.obj, "token");
                final ServiceInfo serviceInfo = (ServiceInfo) ReflectUtils.getFieldValue(msg.obj,
                        "info");
                String proxyName = ApplicationProxy.getInstance().getServiceProxyNameByClassName(
                        serviceInfo.name);
                if (proxyName == null)
                    break;
                ServiceInfo info = ApplicationProxy.pluginPackage
                        .getServiceInfo(proxyName);
                String orgName = info.name;
                // The framework instantiates StubService, whose onCreate is empty. The real name
                // must be restored before Class.forName below, which loads by info.name.
                info.name = StubService.class.getName();
                ReflectUtils.setFieldValue(msg.obj, "info", info);
                baseHandler.handleMessage(msg);
                info.name = orgName;
                Service oldService = findService(t);
                Service serviceObject = null;
                try {

                    serviceObject = (Service) Class
                            .forName(info.name, false, ApplicationProxyBase.pluginClassLoader)
                            .newInstance();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (oldService == null || serviceObject == null)
                    throw new RuntimeException("HCallBack: Unable to replace service " + info.name);
                try {

                    Class clzService = Service.class;
                    Class clzThread = Class.forName("android.app.ActivityThread");

                    Method methodAttach = clzService.getDeclaredMethod("attach", Context.class,
                            clzThread, String.class, IBinder.class, Application.class, Object.class);
                    methodAttach.setAccessible(true);

                    // The plugin service takes over the stub's context, thread, token, application
                    // and activity manager. mOuterContext is pointed at it so context callbacks
                    // reach the plugin service, not the stub.
                    Context context = oldService.getBaseContext();
                    methodAttach.invoke(serviceObject, context,
                            ReflectUtils.getFieldValue(oldService, "mThread"), info.name,
                            ReflectUtils.getFieldValue(oldService, "mToken"),
                            ReflectUtils.getFieldValue(oldService, "mApplication"),
                            ReflectUtils.getFieldValue(oldService, "mActivityManager"));

                    ReflectUtils.setFieldValue(context, "mOuterContext", serviceObject);

                    ApplicationProxyBase.getHelper().hookContext(context);

                    ApplicationProxyBase.setContextPackageName(context,
                            ApplicationProxyBase.proxyPackageName);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException("HCallBack: Unable to attach service " + info.name, ex);
                }
                serviceObject.onCreate();
                // Replacing the stub in mServices routes later service messages for this token to
                // the plugin service. findService below then returns the plugin instance.
                Map map = (Map) ReflectUtils.getFieldValue(activityThread, "mServices");
                if (map != null)
                    map.put(t, serviceObject);

                ServiceRecord record_ = new ServiceRecord();
                record_.className = proxyName;
                serviceRecords.put(t, record_);
                record_.service = findService(t);
                if (record_.service != null)
                    ApplicationProxy.getInstance().registerService(record_.service);
                return true;
            // service arguments
            case 115:
                IBinder token1 = (IBinder) ReflectUtils.getFieldValue(msg.obj, "token");
                Intent intent1 = (Intent) ReflectUtils.getFieldValue(msg.obj, "args");
                if (intent1 != null)
                    intent1.setExtrasClassLoader(ApplicationProxyBase.pluginClassLoader);
                // Hands the plugin's original intent to onStartCommand; if there is none, the stub
                // intent is kept.
                Intent originIntent = intent1 != null ? (Intent) intent1
                        .getParcelableExtra("extra.org.intent") : null;
                if (originIntent != null) {
                    ReflectUtils.setFieldValue(msg.obj, "args", originIntent);
                }
                break;
            // stop service
            case 116:
                IBinder t_ = (IBinder) msg.obj;
                ServiceRecord record1 = (ServiceRecord) serviceRecords.get(t_);
                if (record1 != null) {
                    ApplicationProxy.getInstance().unregisterService(record1.service);
                    ApplicationProxy.getInstance().unregisterServiceProxy(record1.className);
                    serviceRecords.remove(t_);
                }
                break;
            // bind service
            case 121:
                IBinder token3 = (IBinder) ReflectUtils.getFieldValue(msg.obj, "token");
                Intent intent3 = (Intent) ReflectUtils.getFieldValue(msg.obj, "intent");
                if (intent3 != null)
                    intent3.setExtrasClassLoader(ApplicationProxyBase.pluginClassLoader);
                Intent orgIntent = intent3 != null ? (Intent) intent3
                        .getParcelableExtra("extra.org.intent") : null;
                if (orgIntent != null) {
                    // The nested extra is dropped first so the proxy intent isn't carried twice.
                    // The original intent becomes the one delivered and holds the proxy intent
                    // under extra.proxy.intent.
                    intent3.removeExtra("extra.org.intent");
                    orgIntent.putExtra("extra.proxy.intent", intent3);
                    ReflectUtils.setFieldValue(msg.obj, "intent", orgIntent);
                }
                break;
            // unbind service
            case 122:
                IBinder token2 = (IBinder) ReflectUtils.getFieldValue(msg.obj, "token");
                Intent intent2 = (Intent) ReflectUtils.getFieldValue(msg.obj, "intent");
                if (intent2 != null)
                    intent2.setExtrasClassLoader(ApplicationProxyBase.pluginClassLoader);
                Intent intent_ = intent2 != null ? (Intent) intent2
                        .getParcelableExtra("extra.org.intent") : null;
                if (intent_ != null) {
                    // Same swap as bind: the original intent is delivered and holds the proxy
                    // intent.
                    intent2.removeExtra("extra.org.intent");
                    intent_.putExtra("extra.proxy.intent", intent2);
                    ReflectUtils.setFieldValue(msg.obj, "intent", intent_);
                }
                break;
            default:
                break;
        }
        baseHandler.handleMessage(msg);
        return true;
    }
}
