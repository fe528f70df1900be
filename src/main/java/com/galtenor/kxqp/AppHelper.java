/*
 * A lazily created, process-wide singleton that stores the game's Activity, that activity's
 * Application and a Handler, so pay code can reach them and forward Messages to the game. init
 * must run first; before it, the getters give null and sendMessage drops the message. Two helpers
 * stand apart from that state: reading the PAY_PLATFORM meta-data and hashing a file with MD5.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds the game's activity and application for the pay part, and relays its messages to the
 * Handler that the game gives.
 */
public final class AppHelper {
	private static AppHelper instance = null;
	private Activity activity = null;
	private ContextWrapper contextWrapper = null;
	private Handler handler = null;

	public static AppHelper getInstance() {
		if (instance == null)
			instance = new AppHelper();

		return instance;
	}

	// 游戏传入其activity及接收消息的Handler
	public void init(Activity activity, Handler handler) {
		this.activity = activity;
		// Stores the activity's Application, not the activity itself, as the ContextWrapper.
		this.contextWrapper = activity.getApplication();
		this.handler = handler;
	}

	public Activity getActivity() {
		return activity;
	}

	public ContextWrapper getContextWrapper() {
		return contextWrapper;
	}

	public void sendMessage(Message msg) {
		// Before init the handler is null and the message is dropped without notice.
		if (handler != null)
			handler.sendMessage(msg);
	}

	/**
	 * 缺省支付平台名，读自manifest中application的meta-data "PAY_PLATFORM"
	 */
	public static String readPayPlatformName(ContextWrapper context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Gives null when the application has no meta-data or no PAY_PLATFORM key, and also
			// when the package name is not found.
			return info.metaData == null ? null : info.metaData.getString("PAY_PLATFORM");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 文件的MD5，32位小写十六进制
	 */
	public String getFileMD5(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		FileInputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// b & 0xff turns the signed byte into 0..255, so %02x prints exactly two digits; for
			// example byte -1 prints "ff". The 16 digest bytes give 32 characters.
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
