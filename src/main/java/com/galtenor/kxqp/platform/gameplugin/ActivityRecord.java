package com.galtenor.kxqp.platform.gameplugin;

import android.app.Activity;

/**
 * Per-token state for an activity, kept so its launch mode and proxy class can be released on
 * destroy.
 */
final class ActivityRecord {
    
    public Activity activity;
    
    public String className;
    
    public int launchMode;
    
    public Object clientRecord;
}
