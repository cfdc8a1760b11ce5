// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: the extra data of an item.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
