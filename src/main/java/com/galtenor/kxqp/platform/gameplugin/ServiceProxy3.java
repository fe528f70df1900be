package com.galtenor.kxqp.platform.gameplugin;

/**
 * Only the class name differs from ProxyService, giving a separate manifest entry.
 */
public class ServiceProxy3 extends ProxyService {
}
