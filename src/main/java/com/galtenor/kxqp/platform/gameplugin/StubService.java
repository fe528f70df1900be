package com.galtenor.kxqp.platform.gameplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder the framework creates in place of a plugin service. It is swapped out right after
 * creation, so onCreate is empty and onBind returns null.
 */
public final class StubService extends Service {

    @Override
    public final void onCreate() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
