package com.galtenor.kxqp.platform.gameplugin;

/**
 * Carries no logic of its own; everything lives in PluginProxyActivity.
 */
public class ActivityProxyST2 extends PluginProxyActivity {

}
