/*
 * Stand-in for a pay platform that arrives as a downloaded jar. On the JVM a PathClassLoader over
 * the jar finds classes through its parent, so this class stands for the jar's platform.
 */
package com.galtenor.kxqp.pay;

import android.content.Context;

public class StubDownloadedPayPlatform extends StubPayPlatform {

	public StubDownloadedPayPlatform(Context context, CallBack callBack) {
		super(context, callBack);
	}
}
