// Stand-in for CraftBukkit's CraftItemStack: makes the server-side copy of a Bukkit item (reached by the plugin's map display through reflection).
package standin.paper.v1_20_R3.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
	private CraftItemStack() {
	}

	public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
		return new net.minecraft.world.item.ItemStack(item);
	}
}
