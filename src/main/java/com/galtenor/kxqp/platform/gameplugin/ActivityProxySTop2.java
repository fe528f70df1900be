package com.galtenor.kxqp.platform.gameplugin;

/**
 * Identical to PluginProxyActivity apart from its own class name.
 */
public class ActivityProxySTop2 extends PluginProxyActivity {

}
