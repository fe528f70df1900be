package com.galtenor.kxqp.platform.gameplugin;

/**
 * Exists as one more service component name; behaviour is inherited unchanged.
 */
public class ServiceProxy5 extends ProxyService {
}
