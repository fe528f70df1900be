package com.galtenor.kxqp.platform.gameplugin;

/**
 * An empty ProxyService subclass that only supplies another component name.
 */
public class ServiceProxy2 extends ProxyService {
}
