package com.galtenor.kxqp.platform.gameplugin;

/**
 * Adds nothing to ProxyService; it only gives a separate service component name.
 */
public class ServiceProxy1 extends ProxyService {
}
