// Stand-in for the Velocity API's com.velocitypowered.api.event.proxy.ProxyInitializeEvent: posted once when the proxy starts its plugins.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
