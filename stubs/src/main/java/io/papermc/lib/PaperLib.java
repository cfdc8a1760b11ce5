// Stand-in for PaperLib's io.papermc.lib.PaperLib: teleports an entity and reports success through a future.
package io.papermc.lib;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class PaperLib {
	private PaperLib() {
	}

	public static CompletableFuture<Boolean> teleportAsync(Entity entity, Location location) {
		return CompletableFuture.completedFuture(entity.teleport(location));
	}
}
