package com.galtenor.kxqp.platform.gameplugin;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

final class BootHandler extends Handler {

    final BootService bootService;

    BootHandler(BootService service) {
        bootService = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The pid reply is sent before loading, and a failed send is ignored, so loading
                // still happens. replyTo must be non-null.
                Message toService = Message.obtain();
                toService.what = 3;
                toService.arg1 = android.os.Process.myPid();
                try {
                    msg.replyTo.send(toService);
                } catch (RemoteException e) {
                }
                Intent request = (Intent) msg.obj;
                if (request != null) {
                    String path = request.getStringExtra("extra.apk.path");
                    String packageName = request.getStringExtra("extra.orig.package");
                    // Loads the plugin from the apk path extra, then starts the original package's
                    // launcher ACTION_MAIN activity from the service in a new task.
                    ApplicationProxy.getInstance().loadPlugin((ContextWrapper) bootService.getApplicationContext(), path);
                    
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setPackage(packageName);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    bootService.startActivity(launchIntent);
                    
                    
                }
                break;
            case 2:
                // The process is torn down only if a plugin was loaded. The reply's arg1 reports 1
                // or 0 for that.
                boolean kill = ApplicationProxy.pluginApkPath != null;                
                if (kill) {
                    ApplicationProxy.getInstance().finishAll();
                }
                Message toServiceExit = Message.obtain();
                toServiceExit.what = 4;
                toServiceExit.arg1 = kill ? 1 : 0;
                try {
                    // This reply has to go out before killProcess, since nothing runs after it.
                    msg.replyTo.send(toServiceExit);
                } catch (RemoteException e) {
                }
                if (kill) {
                	android.os.Process.sendSignal(android.os.Process.myPid(), 1000);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:                
                break;
        }
    }
}
