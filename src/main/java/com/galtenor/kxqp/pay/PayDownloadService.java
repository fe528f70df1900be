/*
 * Downloads one payment platform package, described by a PayPlatformInfo bundle in the intent
 * extras, to that info's download path. If a partial file already exists, the download resumes
 * from its end with an HTTP Range request. The outcome is broadcast as the finished or error
 * action carrying the same bundle, and PayManager's DownloadReceiver matches that bundle to its
 * pending download.
 */
package com.galtenor.kxqp.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.kxqp.BaseService;
import com.galtenor.kxqp.pay.PayManager.PayPlatformInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PayDownloadService extends BaseService {

	private Context context = null;

	public PayDownloadService(Context context) {
		super(context);
		this.context = context;
	}

	private void publishFinished(Bundle bd) {
		Intent intent = new Intent("com.galtenor.kxqp.pay.PayService.finished");
		intent.putExtras(bd);
		broadcast(intent);
	}

	/**
	 * The reason only goes to the log; the broadcast carries just the bundle.
	 */
	private void publishError(Bundle bd, String reason) {
		Log.e("PayService", "publishError reason: " + reason);
		Intent intent = new Intent("com.galtenor.kxqp.pay.PayService.error");
		intent.putExtras(bd);
		broadcast(intent);
	}

	private void onDownloaded(String downloadPath) {

	}

	// 下载
	public void downloadPlatform(Intent intent) {
		int totalLength = 0;

		Bundle bd = intent.getExtras();
		PayPlatformInfo info = PayPlatformInfo.fromBundle(bd);

		byte[] buffer = new byte[1024];
		int offset = 0;

		try {
			File file = new File(info.mDownLoadPath);
			File dirFile = file.getParentFile();
			dirFile.mkdirs();
			// The result of mkdirs is not used; checking isDirectory also accepts a directory that
			// already existed.
			if (!dirFile.isDirectory()) {
				publishError(bd, "Directory Error");
				return;
			}
			URL url = new URL(info.mUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			// 判断文件是否存在，实现断点续传
			if (file.exists()) {
				// 使用Range头域，指定下载文件的范围
				offset = (int) file.length();
				// For a 4000-byte partial file this asks for "bytes=4000-"; getResponseCode below
				// sends the request.
				con.setRequestProperty("Range", "bytes=" + offset + "-");
				// Any status other than 206 means no resume, so a plain request compares the full
				// Content-Length with the local size. Equal means the file was already whole;
				// anything else, including an unknown length of -1, is an error.
				if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					con.disconnect();

					con = (HttpURLConnection) url.openConnection();
					if (offset == con.getContentLength()) {
						// 检查文件完整
						publishFinished(bd);
					} else {
						publishError(bd, "NetWork Error");
					}
					con.disconnect();
					return;
				}
			}

			// A 206 reply's length counts only the remaining bytes, so the kept offset is added:
			// 6000 left after 4000 kept gives 10000.
			totalLength = con.getContentLength() + offset;

			BufferedInputStream bufIn = new BufferedInputStream(
					con.getInputStream());
			RandomAccessFile randFile = new RandomAccessFile(file, "rw");
			randFile.seek(offset);

			int len = -1;
			int percent = 0, lastP = percent;
			while ((len = bufIn.read(buffer)) != -1) {

				offset += len;
				randFile.write(buffer, 0, len);
				percent = (int) (((float) offset / totalLength) * 100f);
				if (percent != lastP) {
					lastP = percent;
				} else {
					percent = 0;
				}

			}
			con.disconnect();
			bufIn.close();
			randFile.close();
			String cmd = "chmod 640 " + info.mDownLoadPath;
			// Runs a shell command that sets the file's mode to 640; exec does not wait for the
			// command to end.
			Runtime.getRuntime().exec(cmd);
			publishFinished(bd);
			onDownloaded(info.mDownLoadPath);
		} catch (Exception e) {
			publishError(bd, e.toString());
		}
	}
}
