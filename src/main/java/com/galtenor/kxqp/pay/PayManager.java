/*
 * A singleton that chooses, loads and replaces the payment platform the game pays through. Each
 * platform is a PayPlatform subclass found by name in this package: the default comes from the
 * app's own class loader, and any other comes from a jar in a private cache directory through a
 * PathClassLoader. updatePlatform does one of three things: it records the default, applies a
 * cached jar whose size and MD5 match, or starts the download service. DownloadReceiver then
 * checks the downloaded .tmp file, renames it and applies it, or retries up to a limit. The static
 * entry points resolve the platform and forward to it, and they report failure to the game when
 * none loads.
 */
package com.galtenor.kxqp.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.AppHelper;
import com.galtenor.kxqp.GameJNI;

import dalvik.system.PathClassLoader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PayManager {
	private static PayManager instance = null;
	/**
	 * This is the loaded instance; getPlatform replaces it only when the requested name differs
	 * from its getName.
	 */
	private static PayPlatform currentPlatform = null;
	private static PayPlatform defaultPlatform = null;
	private static String defaultPlatformName = null;
	private static String currentPlatformName = null;
	private static String payCachePath = null;
	/**
	 * This is set only by applyPlatformInfo. While it is null, the static entry points use the
	 * default name, and they never use the name saved in preferences.
	 */
	private static PayPlatformInfo currentPlatformInfo = null;

	private PayCallBack payCallBack = null;
	private Context context = null;
	private ContextWrapper appContext = null;
	private DownloadReceiver downloadReceiver = new DownloadReceiver();
	/**
	 * Maps the simple platform name to the info of each download in flight, so a broadcast bundle
	 * can be matched back to the mDownLoadPath that was set for it.
	 */
	private final Map<String, PayPlatformInfo> pendingDownloads = Collections
			.synchronizedMap(new HashMap<String, PayPlatformInfo>());

	private int downloadRetryCount = 0;
	/**
	 * startDownload compares the count before incrementing it, so after a reset to 0 it starts 21
	 * attempts (counts 0 to 20) and refuses the 22nd.
	 */
	private static int maxDownloadRetry = 20;

	private PayManager() {
		payCallBack = new PayCallBack();
		appContext = AppHelper.getInstance().getContextWrapper();
		context = appContext.getBaseContext();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtenor.kxqp.pay.PayService.finished");
		filter.addAction("com.galtenor.kxqp.pay.PayService.error");
		// The receiver is registered once, when the singleton is first built, so download results
		// reach this instance.
		context.registerReceiver(downloadReceiver, filter);
	}

	public static PayManager getInstance() {
		if (instance == null)
			instance = new PayManager();

		return instance;
	}

	// 初始化支付平台
	private PayPlatform loadPlatform(String platformName, ClassLoader parent) {
		PayPlatform payPlatform = null;
		try {
			// The class is looked up without running its static initialisers. It must have a
			// constructor taking (Context, PayPlatform.CallBack), and the shared appContext and
			// payCallBack are passed to it.
			Class<?> clazz = Class.forName(toFullClassName(platformName), false, parent);
			Constructor<?> ctor = clazz.getDeclaredConstructor(new Class[] { Context.class,
					PayPlatform.CallBack.class });
			payPlatform = (PayPlatform) ctor.newInstance(new Object[] { appContext, payCallBack });
		} catch (Exception e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError defError) {
			Log.d("PayManager", "getPayPlatform NoClassDefFoundError");
			defError.printStackTrace();
		}

		if (payPlatform != null) {
			String name = payPlatform.getName();
			// The instance must name itself after the requested simple name; a class Foo whose
			// getName returns null or "Bar" is discarded.
			if (name == null || !name.equals(toSimpleName(platformName)))
				payPlatform = null;
		}
		return payPlatform;
	}

	// 充值平台下载目录
	private String getPlatformJarPath(String platformName) {
		// For example, "Foo" maps to "<cache>/Foo.jar".
		return getPayCachePath() + File.separator + toSimpleName(platformName) + ".jar";
	}

	/**
	 * 开始支付调用平台支付接口
	 */
	public static void startPay(HashMap info) {
		PayPlatform platform = getInstance().getPlatform(
				currentPlatformInfo == null ? getDefaultPlatformName() : currentPlatformInfo.mName);
		if (platform != null) {
			// Every value in the map must be a numeric String where an int is expected. A missing
			// or non-numeric value makes Integer.parseInt throw before any payment starts.
			platform.startThirdPartyPay((String) info.get(PayPlatform.KEY_ORDER),
					(String) info.get(PayPlatform.KEY_NAME),
					Integer.parseInt((String) info.get(PayPlatform.KEY_SHOP_ID)),
					Integer.parseInt((String) info.get(PayPlatform.KEY_AMOUNT)),
					Integer.parseInt((String) info.get(PayPlatform.KEY_PAY_TYPE)),
					Integer.parseInt((String) info.get(PayPlatform.KEY_PRODUCT_COUNT)));
		} else {
			// When no platform could be loaded, failure goes straight to the game.
			onPayResult(false);
		}
	}

	static public void startPayPlat(HashMap info) {
		PayPlatform platform = getInstance().getPlatform(
				currentPlatformInfo == null ? getDefaultPlatformName() : currentPlatformInfo.mName);
		if (platform != null) {
			String order = (String) info.get(PayPlatform.KEY_ORDER);
			String name = (String) info.get(PayPlatform.KEY_NAME);
			int shopId = Integer.parseInt((String) info.get(PayPlatform.KEY_SHOP_ID));
			int amount = Integer.parseInt((String) info.get(PayPlatform.KEY_AMOUNT));
			int payType = Integer.parseInt((String) info.get(PayPlatform.KEY_PAY_TYPE));
			int productCount = Integer.parseInt((String) info.get(PayPlatform.KEY_PRODUCT_COUNT));
			String callbackParam = (String) info.get(PayPlatform.KEY_PAY_PLAT_CALLBACK_PARAM);
			// The callback object is passed through as is; PayPlatform's default implementation
			// ignores it and its parameter.
			PayPlatCallback callback = (PayPlatCallback) info.get(PayPlatform.KEY_PAY_PLAT_CALLBACK);

			platform.startThirdPartyPayPlat(order, name, shopId, amount, payType, productCount,
					callback, callbackParam);
		} else {
			onPayResult(false);
		}
	}

	// 处理充值平台支付结果
	public static boolean handlePayResult(int requestCode, int resultCode, Intent data) {
		boolean isResult = false;
		PayPlatform platform = getInstance().getPlatform(
				currentPlatformInfo == null ? getDefaultPlatformName() : currentPlatformInfo.mName);
		if (platform != null)
			isResult = platform.parsePayResult(requestCode, resultCode, data);
		else
			onPayResult(false);

		return isResult;
	}

	// 销毁当前支付平台
	public static void destroyPlatform() {
		// getPlatform may load a platform here only for it to be destroyed.
		PayPlatform platform = getInstance().getPlatform(
				currentPlatformInfo == null ? getDefaultPlatformName() : currentPlatformInfo.mName);
		if (platform != null)
			platform.onDestroy();
	}

	public static void setGamerInfo(HashMap info) {
		PayPlatform platform = getInstance().getPlatform(
				currentPlatformInfo == null ? getDefaultPlatformName() : currentPlatformInfo.mName);
		if (platform != null)
			platform.setGamerInfo((String) info.get(PayPlatform.KEY_ACCOUNT),
					(String) info.get(PayPlatform.KEY_NICK_NAME), (String) info
							.get(PayPlatform.KEY_USER_ID));
	}

	public static void reportPayCallback(Map<String, String> params) {
		// Does nothing for null or empty params. Otherwise, entries are appended as key=value
		// joined by "&" in the map's iteration order.
		if (params != null && !params.isEmpty()) {
			Iterator it = params.entrySet().iterator();
			StringBuilder builder = new StringBuilder(
					"http://callback.shop.example/payment/privatepaycallback.php?");
			while (it.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				builder.append(entry.getKey()).append("=").append(entry.getValue());
				if (it.hasNext()) {
					builder.append("&");
				}
			}
			final String url = builder.toString();
			// The GET runs on its own thread; its response is ignored and exceptions are only
			// printed.
			new Thread() {
				public void run() {
					try {
						HttpGet get = new HttpGet(url);
						HttpClient client = new DefaultHttpClient();
						client.execute(get);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	public static void onPayResult(boolean result) {
		GameJNI.onPayResult(result);
	}

	public static void preparePlatform() {
		// Loads the platform ahead of the first payment so that later calls find it cached.
		getInstance().getPlatform(
				currentPlatformInfo == null ? getDefaultPlatformName() : currentPlatformInfo.mName);
	}

	/**
	 * 验证支付平台文件的大小及MD5。
	 * 
	 * @param payPlatformFile
	 *            需要被检测的文件
	 * @param payPlatformInfo
	 *            被检测文件的相关资料
	 * @return true 表示验证通过，否则表示验证未通过。
	 */
	private boolean verifyPlatformFile(File payPlatformFile, PayPlatformInfo payPlatformInfo) {
		boolean isCheckOk = false;

		// Size is checked first, so the MD5 is computed only when the lengths match. A null or
		// non-numeric mSize throws here, outside the try.
		if (payPlatformFile.length() != Integer.parseInt(payPlatformInfo.mSize)) {
			Log.e("PayManager", "checkAndVerifyPayPlatformFile fileSize mismatch");
		} else {
			try {
				String fileMD5 = AppHelper.getInstance().getFileMD5(payPlatformFile.getAbsolutePath());

				if (fileMD5.equals(payPlatformInfo.mMD5)) {
					isCheckOk = true;
				} else {
					Log.e("PayManager", "checkAndVerifyPayPlatformFile MD5 mismatch");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (isCheckOk) {
			Log.d("PayManager", "checkAndVerifyPayPlatformFile file: " + payPlatformFile.toString()
					+ " is OK!!");
		}

		return isCheckOk;
	}

	/**
	 * Describes a platform package by name, URL, size, version and MD5. It travels to the download
	 * service and back as a Bundle, and startDownload sets mDownLoadPath on it.
	 */
	public static final class PayPlatformInfo {
		public String mUrl = null;

		public String mSize = null;

		public String mName = null;

		public String mMD5 = null;

		public String mDownLoadPath = null;

		public String mVersion = null;

		public PayPlatformInfo(String name, String url, String size, String version, String md5) {
			this.mName = name;
			this.mUrl = url;
			this.mSize = size;
			this.mVersion = version;
			this.mMD5 = md5;
		}

		private PayPlatformInfo(String name, String url, String size, String version, String md5,
				String downLoadPath) {
			this.mName = name;
			this.mUrl = url;
			this.mSize = size;
			this.mVersion = version;
			this.mMD5 = md5;
			this.mDownLoadPath = downLoadPath;
		}

		private static final String NAME_KEY = "name";
		private static final String URL_KEY = "url";
		private static final String SIZE_KEY = "size";
		private static final String VERSION_KEY = "version";
		private static final String MD5_KEY = "md5";
		private static final String DOWNLOAD_PATH_KEY = "download_path";

		public Bundle toBundle() {
			Bundle bd = new Bundle();
			bd.putString(NAME_KEY, mName);
			bd.putString(URL_KEY, mUrl);
			bd.putString(SIZE_KEY, mSize);
			bd.putString(VERSION_KEY, mVersion);
			bd.putString(MD5_KEY, mMD5);
			bd.putString(DOWNLOAD_PATH_KEY, mDownLoadPath);

			return bd;
		}

		public static PayPlatformInfo fromBundle(Bundle bd) {
			// Keys missing from the bundle leave the matching fields null.
			PayPlatformInfo info = new PayPlatformInfo(bd.getString(NAME_KEY),
					bd.getString(URL_KEY), bd.getString(SIZE_KEY), bd.getString(VERSION_KEY),
					bd.getString(MD5_KEY), bd.getString(DOWNLOAD_PATH_KEY));
			return info;
		}
	}

	private static String toFullClassName(String platformName) {
		// "Foo" becomes the package name plus ".Foo"; a name that already starts with the package
		// is returned as is.
		if (!platformName.startsWith(PayManager.class.getPackage().getName()))
			return PayManager.class.getPackage().getName() + "." + platformName;
		else
			return platformName;
	}

	private static String toSimpleName(String platformName) {
		// Only names under this package are cut after their last dot; "x.y.Foo" is returned whole.
		if (platformName.startsWith(PayManager.class.getPackage().getName()))
			return platformName.substring(platformName.lastIndexOf(".") + 1);
		else
			return platformName;
	}

	private void applyPlatformInfo(PayPlatformInfo info) {
		// The name is normalised before it is stored and persisted, so later comparisons use the
		// simple form.
		info.mName = toSimpleName(info.mName);
		currentPlatformInfo = info;
		saveCurrentPlatform(info.mName);
		getPlatform(info.mName);
	}

	private synchronized PayPlatform getPlatform(String name) {
		Log.d("PayManager", "thirdparty = " + name);

		// The synchronized check on getName keeps concurrent callers from loading the same
		// platform twice through this path.
		if (currentPlatform == null || !currentPlatform.getName().equals(name)) {
			ClassLoader parent = PayManager.class.getClassLoader();

			if (getDefaultPlatformName().equals(name)) { // 缺省平台
				currentPlatform = getDefaultPlatform();
			} else { // 热装资源内的平台
				PathClassLoader pathLoader = null;
				String jarPath;
				try {
					jarPath = getPlatformJarPath(name);
					File jarFile = new File(jarPath);
					// If the jar is missing, currentPlatform keeps its previous value and that
					// value is returned. The default is substituted only when currentPlatform is
					// null, for example after loadPlatform failed.
					if (jarFile.exists()) {
						pathLoader = new PathClassLoader(jarPath, parent);
						if (pathLoader != null)
							currentPlatform = loadPlatform(name, pathLoader);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (currentPlatform == null)
						currentPlatform = getDefaultPlatform();
				}
			}
		}
		return currentPlatform;
	}

	/**
	 * 获取缺省的支付平台名字
	 */
	public static String getDefaultPlatformName() {
		// Read once and cached; an empty or absent name becomes "NOT_DEFINE".
		if (defaultPlatformName == null) {
			String name = AppHelper.readPayPlatformName(AppHelper.getInstance().getContextWrapper());
			if (name == null || name.length() == 0)
				name = "NOT_DEFINE";
			defaultPlatformName = toSimpleName(name);
		}

		return defaultPlatformName;
	}

	public static String getCurrentPlatformName() {
		if (currentPlatformName == null) {
			SharedPreferences sp = PayManager.getInstance().appContext.getSharedPreferences("pay",
					Context.MODE_PRIVATE);
			// Reads the name saved in the "pay" preferences and falls back to the default name
			// when none is stored.
			currentPlatformName = sp.getString("currentPayPlatform", "");
			if (currentPlatformName == null || currentPlatformName.length() == 0)
				currentPlatformName = getDefaultPlatformName();
		}

		return currentPlatformName;
	}

	private void saveCurrentPlatform(String platformName) {
		SharedPreferences sp = appContext.getSharedPreferences("pay", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// clear() drops every other key in the "pay" file before the name is written, and commit
		// writes synchronously.
		editor.clear();
		editor.putString("currentPayPlatform", toSimpleName(platformName));
		editor.commit();
		currentPlatformName = toSimpleName(platformName);
	}

	private String getPayCachePath() {
		if (payCachePath == null)
			payCachePath = "/data/data/" + AppHelper.getInstance().getContextWrapper().getPackageName() + "/.paycache";

		return payCachePath;
	}

	private boolean isDefaultPlatform(String name) {
		return toSimpleName(name).equals(getDefaultPlatformName());
	}

	private PayPlatform getDefaultPlatform() {
		// Loaded with the app's class loader; a null result is retried on the next call because
		// the field stays null.
		if (defaultPlatform == null)
			defaultPlatform = loadPlatform(getDefaultPlatformName(), PayManager.class
					.getClassLoader());

		return defaultPlatform;
	}

	private boolean isCurrentPlatform(String name) {
		return toSimpleName(name).equals(getCurrentPlatformName());
	}

	private void startDownload(PayPlatformInfo info) {
		if (downloadRetryCount++ > maxDownloadRetry) {
			Log.e("PayManager", "mDownLoadRetry: " + downloadRetryCount);
			return;
		}

		Intent intent = new Intent(appContext.getPackageName() + ".action.psjardl");
		intent.setPackage(appContext.getPackageName());
		// The service writes to "<jar>.tmp", so a partial file never sits at the path getPlatform
		// loads from.
		info.mDownLoadPath = getPlatformJarPath(info.mName) + ".tmp";
		pendingDownloads.put(toSimpleName(info.mName), info);
		Bundle bd = info.toBundle();
		intent.putExtras(bd);

		// The intent carries the action built from the package name and is limited to this app's
		// package, so only this app's own component can receive it.
		appContext.startService(intent);
	}

	public void updatePlatform(PayPlatformInfo info) {
		if (info != null && info.mName != null) {
			// The default platform is only recorded as current; currentPlatformInfo is left
			// unchanged.
			if (isDefaultPlatform(info.mName)) {
				if (!isCurrentPlatform(info.mName)) {
					saveCurrentPlatform(info.mName);
				}
			} else {
				File jar = new File(getPlatformJarPath(info.mName));
				if (jar.exists() && verifyPlatformFile(jar, info)) {
					applyPlatformInfo(info);
				} else {
					// A jar that fails verification is deleted, and the retry budget is reset
					// before the first attempt.
					if (jar.exists())
						jar.delete();
					downloadRetryCount = 0;

					startDownload(info);
				}
			}
		}
	}

	class PayCallBack implements PayPlatform.CallBack {
		@Override
		public void payResult(boolean result) {
			// Results are passed on only while AppHelper has an activity.
			if (AppHelper.getInstance().getActivity() != null)
				onPayResult(result);
		}

		@Override
		public void sendMessage(Message msg) {
			Message message = new Message();
			// The waiting show and dismiss codes become messages with what set to 12 and 13 for
			// AppHelper. Tips go straight to GameJNI, and other codes are dropped.
			switch (msg.what) {
			case CB_MSG_SHOW_PROGRESS_WAITING:
				message.what = 12;
				break;
			case CB_MSG_DIS_PROGRESS_WAITING:
				message.what = 13;
				break;
			case CB_MSG_SHOW_TIPS:
				GameJNI.showTips((String) msg.obj);
				return;
			default:
				return;
			}

			AppHelper.getInstance().sendMessage(message);
		}

		@Override
		public void payResultDispatch(Map<String, String> payParams) {
			reportPayCallback(payParams);
		}
	}

	/**
	 * 下载完成或失败时处理广播
	 */
	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without an action, extras, a name or a pending entry are ignored.
			String action = intent.getAction();
			Bundle bd = intent.getExtras();
			if (action == null || bd == null)
				return;
			PayPlatformInfo received = PayPlatformInfo.fromBundle(bd);
			if (received.mName == null)
				return;
			PayPlatformInfo info = pendingDownloads.get(toSimpleName(received.mName));
			if (info == null || info.mDownLoadPath == null)
				return;

			String fullName = getPlatformJarPath(info.mName);
			String downloadPath = info.mDownLoadPath;
			File downloadingFile = new File(downloadPath);

			if (action.equals("com.galtenor.kxqp.pay.PayService.finished")) {
				// successful downloaded
				boolean isOK = false;
				// When the .tmp file checks out, it is renamed to the jar path and applied.
				// Otherwise it is deleted and downloaded again, and each new attempt counts
				// against the retry limit.
				if (downloadingFile.exists()) {
					isOK = verifyPlatformFile(downloadingFile, info);
				}
				if (isOK) {
					pendingDownloads.remove(toSimpleName(info.mName));
					File newFile = new File(fullName);
					downloadingFile.renameTo(newFile);
					applyPlatformInfo(info);
				} else {
					downloadingFile.delete();
					startDownload(info);
				}
			} else if (action.equals("com.galtenor.kxqp.pay.PayService.error")) { // failed downloaded
				// A failed download is restarted; because the .tmp file is kept, the service
				// resumes it with a Range request.
				startDownload(info);
			}
		}
	}
}
