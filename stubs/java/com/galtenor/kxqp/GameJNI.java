/*
 * Stand-in for GameJNI, the bridge into the game's native engine, which is not part of this app.
 * It only logs (tag "GameJNI") what the pay part hands the game.
 */
package com.galtenor.kxqp;

import android.util.Log;

public final class GameJNI {

	public static void showTips(String tips) {
		Log.i("GameJNI", "showTips: " + tips);
	}

	public static void onPayResult(boolean result) {
		Log.i("GameJNI", "onPayResult: " + result);
	}
}
