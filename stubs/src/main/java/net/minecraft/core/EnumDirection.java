// Stand-in for the Minecraft server's net.minecraft.core.EnumDirection.
package net.minecraft.core;

public enum EnumDirection {
	DOWN,
	UP,
	NORTH,
	SOUTH,
	WEST,
	EAST
}
