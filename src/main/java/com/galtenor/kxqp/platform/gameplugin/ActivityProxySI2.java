package com.galtenor.kxqp.platform.gameplugin;

/**
 * An empty subclass, so its whole behaviour comes from PluginProxyActivity.
 */
public class ActivityProxySI2 extends PluginProxyActivity {

}
