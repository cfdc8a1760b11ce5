// Stand-in for the Minecraft server's net.minecraft.world.entity.Entity (names as the plugin's 1.18+ map display reaches them):
// a numbered entity with a position and its metadata.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;

public abstract class Entity {
	private static final AtomicInteger IDS = new AtomicInteger(10000);

	private final int id = IDS.incrementAndGet();
	private final EntityTypes type;
	private final World world;
	private final DataWatcher dataWatcher = new DataWatcher();
	private double x;
	private double y;
	private double z;

	protected Entity(EntityTypes type, World world) {
		this.type = type;
		this.world = world;
	}

	/** Sets position and rotation. */
	public void a(double x, double y, double z, float yaw, float pitch) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The entity id. */
	public int ae() {
		return id;
	}

	/** The entity's metadata. */
	public DataWatcher ai() {
		return dataWatcher;
	}

	@Override
	public String toString() {
		return type + " #" + id + " at " + world + " " + x + "," + y + "," + z;
	}
}
