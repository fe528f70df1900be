package com.galtenor.kxqp;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the pay part's workers: they report through broadcasts sent from their context.
 */
public class BaseService {
	private final Context context;

	public BaseService(Context context) {
		this.context = context;
	}

	protected void broadcast(Intent intent) {
		context.sendBroadcast(intent);
	}
}
