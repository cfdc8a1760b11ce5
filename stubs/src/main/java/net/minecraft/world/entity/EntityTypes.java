// Stand-in for the Minecraft server's net.minecraft.world.entity.EntityTypes: R is the item frame type.
package net.minecraft.world.entity;

public final class EntityTypes {
	public static final EntityTypes R = new EntityTypes("item_frame");

	private final String name;

	private EntityTypes(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
