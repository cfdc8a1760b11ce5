// Stand-in for the Minecraft server's net.minecraft.world.entity.decoration.EntityItemFrame: an item frame with a facing and an item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.EnumDirection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

public class EntityItemFrame extends Entity {
	private EnumDirection direction = EnumDirection.SOUTH;

	public EntityItemFrame(EntityTypes type, World world) {
		super(type, world);
	}

	/** Sets the facing. */
	public void a(EnumDirection direction) {
		this.direction = direction;
	}

	/** Puts an item in the frame (the flag asks for a sound, which a fake frame never plays). */
	public void a(ItemStack item, boolean playSound) {
		ai().set(8, item);
	}

	@Override
	public String toString() {
		return super.toString() + " facing " + direction;
	}
}
