package com.galtenor.kxqp.platform.gameplugin;

import android.app.Service;

/**
 * Per-token state for a created service, so it can be unregistered on stop.
 */
final class ServiceRecord {

    public Service service;
    
    public String className;
}
