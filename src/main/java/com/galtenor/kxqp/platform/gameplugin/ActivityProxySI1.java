package com.galtenor.kxqp.platform.gameplugin;

/**
 * Inherits all behaviour from PluginProxyActivity and adds only a distinct component name.
 */
public class ActivityProxySI1 extends PluginProxyActivity{
}
