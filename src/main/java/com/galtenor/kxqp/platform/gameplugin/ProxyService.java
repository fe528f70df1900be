/*
 * Stands in as a declared Service and forwards each lifecycle callback to a Service instance
 * loaded from the plugin. ApplicationProxy maps this proxy class to the real class name.
 * loadRealService loads that class through the plugin class loader, builds it with its no-argument
 * constructor and calls the hidden Service.attach on it with this proxy's thread, token and
 * activity manager. Callbacks that carry an Intent forward the Intent stored in the
 * "extra.org.intent" parcelable extra, or the received Intent when that extra is absent. onCreate
 * registers the proxy with ApplicationProxy and onDestroy unregisters it. The bind and start
 * callbacks go through ensureLoaded, which retries loading when onCreate found no mapping.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.IBinder;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 占位Service，将生命周期转发给插件中的真实Service。
 */
public class ProxyService extends Service {
	/**
	 * 插件中的真实Service实例
	 */
	protected Service realService;
	/**
	 * 真实Service的类名
	 */
	protected String realServiceClassName;

	/**
	 * Any exception from the plugin package lookup is printed and turns into a null result.
	 */
	private static ServiceInfo getServiceInfo(String className) {
		try {
			return ApplicationProxy.pluginPackage.getServiceInfo(className);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return 是否已找到真实Service的类名
	 */
	private boolean ensureLoaded() {
		// Only a missing class name triggers a retry. Once a name is known, a failed instantiation
		// is not retried, so realService can stay null while this method returns true.
		if (this.realServiceClassName == null) {
			loadRealService();
			// A service created on this late path has not had onCreate yet, so onCreate is called
			// before the caller forwards its own callback.
			if (this.realService != null) {
				this.realService.onCreate();
			}
		}
		// True means the name is resolved, not that realService exists; callers check realService
		// separately and fall back to super.
		return this.realServiceClassName != null;
	}

	private void loadRealService() {
		if (this.realServiceClassName == null) {
			ApplicationProxy app = ApplicationProxy.getInstance();
			this.realServiceClassName = app.getServiceProxyName(getClass());

			// With no mapping there is nothing to forward to, so the proxy stops itself. The name
			// stays null, so a later ensureLoaded call tries again.
			if (this.realServiceClassName == null)
				stopSelf();
			else {
				getServiceInfo(this.realServiceClassName);
				try {
					ClassLoader pluginClassLoader = ApplicationProxy.pluginClassLoader;
					// Any failure in loading or constructing the class is printed by the outer
					// catch and leaves realService null.
					Class serviceClass = pluginClassLoader.loadClass(this.realServiceClassName);
					Constructor constructor = serviceClass.getConstructor();
					Object service = constructor.newInstance();
					try {
						this.realService = ((Service) service);
					} catch (ClassCastException e) {
						e.printStackTrace();
					}

					try {
						Class c = Class.forName("android.app.ActivityThread");
						// These types must match the hidden attach signature exactly. If they do
						// not, getDeclaredMethod throws, the inner catch prints it, and the real
						// service stays unattached.
						Class[] paramsType = { Context.class, c, String.class, IBinder.class, Application.class, Object.class };
						Class<Service> s = Service.class;
						Method attachMethod = s.getDeclaredMethod("attach", paramsType);
						attachMethod.setAccessible(true);

						// The values come from this proxy's own Service fields, so the real
						// service is attached with the same thread, token and activity manager the
						// system gave the proxy.
						Object thread = ReflectUtils.getFieldValue(this, "mThread");
						Object token = ReflectUtils.getFieldValue(this, "mToken");
						Object activityManager = ReflectUtils.getFieldValue(this, "mActivityManager");
						Application application = app.getBaseApplication();

						// 以占位Service的运行环境调用真实Service的attach
						attachMethod.invoke(service, getBaseContext(), thread, this.realServiceClassName, token, application, activityManager);
						// After attach, the proxy's base context has its mOuterContext pointed at
						// the real service, and its package name is set to the proxy package name.
						Context context = getBaseContext();
						ReflectUtils.setFieldValue(context, "mOuterContext", service);
						String proxyPkgName = ApplicationProxyBase.proxyPackageName;
						ApplicationProxyBase.setContextPackageName(context, proxyPkgName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Unlike the other callbacks, onBind has no super fallback: it returns null when the name
		// is unresolved or no real service was built.
		Intent originalIntent = null;
		if (intent != null) {
			originalIntent = (Intent) intent.getParcelableExtra("extra.org.intent");
		}
		IBinder result = null;
		if (ensureLoaded()) {
			if (this.realService != null) {
				if (originalIntent == null)
					originalIntent = intent;
				result = this.realService.onBind(originalIntent);
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onConfigurationChanged(android.content.res.
	 * Configuration )
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Forwards only to a service that is already loaded; this callback never triggers loading.
		if (this.realService != null)
			this.realService.onConfigurationChanged(configuration);
		else
			super.onConfigurationChanged(configuration);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Registration happens before the plugin check, so a proxy that stops itself is still
		// registered, and onDestroy unregisters it.
		ApplicationProxy.getInstance().registerService(this);
		// Without a plugin APK path nothing can be loaded, so the service ends at once.
		if (ApplicationProxy.pluginApkPath == null) {
			stopSelf();
		} else {
			loadRealService();
			if (this.realService != null) {
				this.realService.onCreate();
			} else {
				super.onCreate();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (this.realService != null) {
			this.realService.onDestroy();
		} else {
			super.onDestroy();
		}
		// The class-name mapping is released only when one was resolved; the proxy itself is
		// always unregistered.
		if (this.realServiceClassName != null) {
			ApplicationProxy.getInstance().unregisterServiceProxy(this.realServiceClassName);
		}
		ApplicationProxy.getInstance().unregisterService(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		Intent originalIntent = null;
		if (intent != null) {
			originalIntent = (Intent) intent.getParcelableExtra("extra.org.intent");
		}
		// If the name is still unresolved after the retry, the rebind is dropped: neither the real
		// service nor super sees it.
		if (ensureLoaded()) {
			if (originalIntent == null)
				originalIntent = intent;
			if (this.realService != null) {
				this.realService.onRebind(originalIntent);
			} else {
				super.onRebind(originalIntent);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Intent originalIntent = null;
		if (intent != null) {
			originalIntent = (Intent) intent.getParcelableExtra("extra.org.intent");
		}
		if (ensureLoaded()) {
			if (originalIntent == null)
				originalIntent = intent;
			if (this.realService != null) {
				this.realService.onStart(originalIntent, startId);
			} else {
				super.onStart(originalIntent, startId);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent originalIntent = null;
		if (intent != null) {
			originalIntent = (Intent) intent.getParcelableExtra("extra.org.intent");
		}
		if (originalIntent == null)
			originalIntent = intent;
		int afterStart;
		// An unresolved service returns START_NOT_STICKY, so the system does not recreate a proxy
		// that has nothing to forward to.
		if (!ensureLoaded()) {
			afterStart = Service.START_NOT_STICKY;
		} else if (this.realService != null) {
			afterStart = this.realService.onStartCommand(originalIntent, flags, startId);
		} else {
			afterStart = super.onStartCommand(originalIntent, flags, startId);
		}
		return afterStart;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Intent originalIntent = null;
		if (intent != null) {
			originalIntent = (Intent) intent.getParcelableExtra("extra.org.intent");
		}
		if (originalIntent == null)
			originalIntent = intent;
		boolean result;
		// onUnbind does not call ensureLoaded; it forwards only to a service that is already
		// loaded and otherwise uses super.
		if (this.realService != null) {
			result = this.realService.onUnbind(originalIntent);
		} else {
			result = super.onUnbind(originalIntent);
		}
		return result;
	}
}
