/*
 * Starts a new thread for each start request and hands its Intent to PayDownloadService; a null
 * Intent starts nothing.
 */
package com.galtenor.kxqp.pay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 处理PayManager发出的"<package>.action.psjardl"：在后台线程中下载支付平台
 */
public class PayService extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			new Thread() {
				public void run() {
					new PayDownloadService(PayService.this).downloadPlatform(intent);
				}
			}.start();
		}
		// Not sticky, so the system never restarts the service with a null Intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
