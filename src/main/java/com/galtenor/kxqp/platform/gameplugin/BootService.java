package com.galtenor.kxqp.platform.gameplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Binds to PlatformService as soon as a base context exists, and gives clients a Messenger backed
 * by BootHandler.
 */
public class BootService extends Service {
    private final Handler handler = new BootHandler(this);
    private final Messenger messenger = new Messenger(this.handler);
    private ServiceConnection connection = new BootServiceConnection(this);

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        Intent intent = new Intent();
        intent.setClassName(this, "com.galtenor.kxqp.platform.PlatformService");
        // With flags 0 the binding does not start PlatformService; the connection fires only while
        // it is running.
        context.bindService(intent, this.connection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(this.connection);
    }
}
