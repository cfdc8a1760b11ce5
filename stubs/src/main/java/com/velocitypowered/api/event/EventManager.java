// Stand-in for the Velocity API's com.velocitypowered.api.event.EventManager (called members only).
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {
	void register(Object plugin, Object listener);

	<E> CompletableFuture<E> fire(E event);
}
