package com.galtenor.kxqp.platform.gameplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtenor.kxqp.platform.gameplugin.utils.ReflectUtils;

final class ReceiverProxy extends BroadcastReceiver {

    private String mTargetClassName;

    private BroadcastReceiver mTargetInstance;

    public ReceiverProxy(String className) {
        mTargetClassName = className;
    }

    /**
     * Created lazily with the plugin class loader. If that fails the field stays null, so creation
     * is tried again on the next broadcast.
     */
    private BroadcastReceiver getTargetReceiver() {
        if (mTargetInstance == null) {
            try {
                Class<?> c = Class.forName(mTargetClassName, false, ApplicationProxyBase.pluginClassLoader);
                mTargetInstance = (BroadcastReceiver) c.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mTargetInstance;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BroadcastReceiver target = getTargetReceiver();
        if (target != null) {
            try {
                // On SDK above 10, sharing mPendingResult makes the target's result and goAsync
                // calls act on this broadcast.
                if (ReflectUtils.sdkInt > 10) {
                    Object mPendingResult = ReflectUtils.getFieldValue(this,
                            "mPendingResult");
                    ReflectUtils.setFieldValue(target, "mPendingResult", mPendingResult);
                } else {
                    // copy the ordered-broadcast result state onto the target
                    boolean ordered = isOrderedBroadcast();
                    // The ordered hint is forced on only while copying results, so setResult is
                    // accepted on the target. The real value is restored afterwards.
                    target.setOrderedHint(true);
                    target.setResult(getResultCode(), getResultData(), getResultExtras(false));
                    target.setOrderedHint(ordered);
                }
                // Exceptions from the target are printed and not passed on to the system.
                target.onReceive(context, intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.w("ReceiverProxy", "onReceive: mTargetInstance is null, mTargetClassName = " + mTargetClassName);
        }
    }
}
