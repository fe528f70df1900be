package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

final class HookInstrumentation extends Instrumentation {

    /**
     * Rewrites the package name and paths on the base context before super runs, so the activity's
     * own onCreate sees them. A failure is only printed, and creation still goes ahead.
     */
    @Override
    public final void callActivityOnCreate(Activity target, Bundle paramBundle) {
        
            try {
                Context context = target.getBaseContext();
                ApplicationProxyBase.setContextPackageName(context, ApplicationProxyBase.proxyPackageName);
                ApplicationProxyBase.getHelper().hookContext(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }    
        
        super.callActivityOnCreate(target, paramBundle);
    }

    /**
     * The remaining lifecycle callbacks only delegate to Instrumentation.
     */
    @Override
    public final void callActivityOnDestroy(Activity target) {
        super.callActivityOnDestroy(target);
    }

    @Override
    public final void callActivityOnPause(Activity target) {
        super.callActivityOnPause(target);
    }

    @Override
    public final void callActivityOnResume(Activity target) {
        super.callActivityOnResume(target);        
    }

    @Override
    public final void callActivityOnStart(Activity target) {
        super.callActivityOnStart(target);
    }

    @Override
    public final void callActivityOnStop(Activity target) {
        super.callActivityOnStop(target);
    }
}
