package com.galtenor.kxqp.platform.gameplugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Both callbacks are empty, so connect and disconnect events have no effect.
 */
final class BootServiceConnection implements ServiceConnection {

	final BootService bootService;

	BootServiceConnection(BootService service) {
		bootService = service;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public final void onServiceDisconnected(ComponentName cn) {
	}
}
