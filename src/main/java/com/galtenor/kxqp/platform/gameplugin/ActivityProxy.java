package com.galtenor.kxqp.platform.gameplugin;

/**
 * Adds nothing to PluginProxyActivity; it only supplies one more separate activity component name.
 */
public class ActivityProxy extends PluginProxyActivity {

}
