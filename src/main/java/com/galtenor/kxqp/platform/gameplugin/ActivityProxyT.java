package com.galtenor.kxqp.platform.gameplugin;

/**
 * loadPlugin resolves this class by name, and turns on theme checking only if the manifest
 * declares it.
 */
public class ActivityProxyT extends PluginProxyActivity {

}
