// Stand-in for Bukkit's org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
