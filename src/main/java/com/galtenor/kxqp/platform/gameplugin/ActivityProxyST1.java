package com.galtenor.kxqp.platform.gameplugin;

/**
 * Only the class name differs from PluginProxyActivity, giving a separate manifest entry.
 */
public class ActivityProxyST1 extends PluginProxyActivity {

}
