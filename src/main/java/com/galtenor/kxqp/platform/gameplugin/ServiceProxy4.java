package com.galtenor.kxqp.platform.gameplugin;

/**
 * Carries no logic of its own; all behaviour is inherited from ProxyService.
 */
public class ServiceProxy4 extends ProxyService {
}
