// Stand-in for the Minecraft server's net.minecraft.world.level.World: the server-side world behind a Bukkit World.
package net.minecraft.world.level;

public class World {
	private final String name;

	public World(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
