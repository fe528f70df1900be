/*
 * A single-method interface, so a lambda or an anonymous class can implement it.
 */
package com.galtenor.kxqp.pay;

/**
 * 游戏随startPayPlat传入的回调，平台以支付结果及游戏给的参数回调它
 */
public interface PayPlatCallback {
	void onPayPlatResult(boolean result, String callbackParam);
}
