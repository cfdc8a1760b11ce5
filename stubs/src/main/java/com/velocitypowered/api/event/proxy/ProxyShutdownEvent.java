// Stand-in for the Velocity API's com.velocitypowered.api.event.proxy.ProxyShutdownEvent: posted once when the proxy stops.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
