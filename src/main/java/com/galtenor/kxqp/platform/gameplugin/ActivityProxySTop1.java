package com.galtenor.kxqp.platform.gameplugin;

/**
 * Exists as one more component name; behaviour is inherited unchanged.
 */
public class ActivityProxySTop1 extends PluginProxyActivity {

}
