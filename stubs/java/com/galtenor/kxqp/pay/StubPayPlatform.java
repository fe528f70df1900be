/*
 * Stand-in for a third-party pay platform (a billing SDK), which is not rebuilt here. It answers
 * every payment unpaid; only a test's own call to setPaid changes that. Like a platform, it shows
 * and hides its progress, tips an unpaid result and reports each result for the pay server.
 */
package com.galtenor.kxqp.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class StubPayPlatform extends PayPlatform {
	private static boolean paid = false;
	private final CallBack callBack;

	public StubPayPlatform(Context context, CallBack callBack) {
		this.callBack = callBack;
	}

	public static void setPaid(boolean value) {
		paid = value;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void startThirdPartyPay(String order, String shopName, int shopId, int amount, int payType) {
		callBack.sendMessage(Message.obtain(null, CallBack.CB_MSG_SHOW_PROGRESS_WAITING));
		callBack.sendMessage(Message.obtain(null, CallBack.CB_MSG_DIS_PROGRESS_WAITING));
		if (!paid)
			callBack.sendMessage(Message.obtain(null, CallBack.CB_MSG_SHOW_TIPS, "not paid: " + shopName));
		Map<String, String> params = new HashMap<String, String>();
		params.put("order", order);
		params.put("result", paid ? "1" : "0");
		callBack.payResultDispatch(params);
		callBack.payResult(paid);
	}

	@Override
	public void startThirdPartyPayPlat(String order, String shopName, int shopId, int amount,
			int payType, int productCount, PayPlatCallback payPlatCallback, String callbackParam) {
		startThirdPartyPay(order, shopName, shopId, amount, payType);
		if (payPlatCallback != null)
			payPlatCallback.onPayPlatResult(paid, callbackParam);
	}

	@Override
	public boolean parsePayResult(int requestCode, int resultCode, Intent data) {
		callBack.payResult(paid);
		return true;
	}

	@Override
	public void queryBuyShop(String serviceId, int shopId, String shopName, String privateMessage) {
		callBack.payResult(paid);
	}
}
