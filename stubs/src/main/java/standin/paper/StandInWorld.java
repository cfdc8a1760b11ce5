// Stand-in for a world on the Paper server (CraftBukkit's CraftWorld): blocks by position (new chunks come from the
// world's generator), lecterns with their facing and book, game rules, time, weather, difficulty, spawn and PvP.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

import standin.paper.v1_20_R3.CraftServer;

public final class StandInWorld implements World {
	private final CraftServer server;
	private final String name;
	private final UUID uid;
	private final ChunkGenerator generator;
	/** The server-side world, reached by the plugin's map display through reflection. */
	private final net.minecraft.world.level.World world;
	private final Map<String, Material> blocks = new ConcurrentHashMap<>();
	private final Map<String, ChunkGenerator.ChunkData> chunks = new ConcurrentHashMap<>();
	private final Map<String, BlockFace> lecternFacing = new ConcurrentHashMap<>();
	private final Map<String, ItemStack> lecternBook = new ConcurrentHashMap<>();
	private final Map<String, Object> gameRules = new ConcurrentHashMap<>();
	private volatile long time;
	private volatile boolean thundering;
	/**
	 * Null until setDifficulty is called, unlike a server world, which always has a difficulty.
	 */
	private volatile Difficulty difficulty;
	private volatile int animalSpawnLimit = 10;
	private volatile Location spawn;
	private volatile boolean pvp = true;

	public StandInWorld(CraftServer server, String name, ChunkGenerator generator) {
		this.server = server;
		this.name = name;
		// The id is derived from the name, so a world of a given name always gets the same id,
		// whereas Paper reads it from the uid.dat file in the world folder.
		this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
		this.generator = generator;
		this.world = new net.minecraft.world.level.World(name);
		this.spawn = new Location(this, 0.5, 64, 0.5);
	}

	private static String key(int x, int y, int z) {
		return x + "," + y + "," + z;
	}

	Material type(int x, int y, int z) {
		Material set = blocks.get(key(x, y, z));
		if (set != null || generator == null) {
			return set == null ? Material.AIR : set;
		}
		// The generator gets a fresh unseeded Random, whereas CraftBukkit seeds it from the world
		// seed and the chunk coordinates; each chunk is generated once and cached.
		ChunkGenerator.ChunkData chunk = chunks.computeIfAbsent((x >> 4) + "," + (z >> 4),
				c -> generator.generateChunkData(this, new Random(), x >> 4, z >> 4, new ChunkGenerator.BiomeGrid() {
				}));
		return chunk.getType(x & 15, y, z & 15);
	}

	void setType(int x, int y, int z, Material type) {
		blocks.put(key(x, y, z), type);
		server.print(name, "block", key(x, y, z) + " " + type);
	}

	BlockFace lecternFacing(int x, int y, int z) {
		return lecternFacing.getOrDefault(key(x, y, z), BlockFace.NORTH);
	}

	void setLecternFacing(int x, int y, int z, BlockFace facing) {
		lecternFacing.put(key(x, y, z), facing);
		server.print(name, "block", key(x, y, z) + " lectern facing " + facing);
	}

	void setLecternBook(int x, int y, int z, ItemStack book) {
		lecternBook.put(key(x, y, z), book);
		server.print(name, "block", key(x, y, z) + " lectern holds " + book.getType());
	}

	/** The item on the lectern at the position, or null. */
	public ItemStack lecternBook(int x, int y, int z) {
		return lecternBook.get(key(x, y, z));
	}

	public Object gameRule(String rule) {
		return gameRules.get(rule);
	}

	public long getTime() {
		return time;
	}

	public boolean isThundering() {
		return thundering;
	}

	public Difficulty getDifficulty() {
		return difficulty;
	}

	public int getAnimalSpawnLimit() {
		return animalSpawnLimit;
	}

	public Location getSpawnLocation() {
		return spawn.clone();
	}

	public boolean getPVP() {
		return pvp;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUID() {
		return uid;
	}

	@Override
	public List<Player> getPlayers() {
		return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
	}

	@Override
	public Block getBlockAt(Location location) {
		return new StandInBlock(this, location.getBlockX(), location.getBlockY(), location.getBlockZ());
	}

	@Override
	public <T> boolean setGameRule(GameRule<T> rule, T value) {
		gameRules.put(rule.getName(), value);
		return true;
	}

	@Override
	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public void setThundering(boolean thundering) {
		this.thundering = thundering;
	}

	@Override
	public void setDifficulty(Difficulty difficulty) {
		this.difficulty = difficulty;
	}

	@Override
	public void setAnimalSpawnLimit(int limit) {
		this.animalSpawnLimit = limit;
	}

	@Override
	public boolean setSpawnLocation(Location location) {
		this.spawn = location.clone();
		return true;
	}

	@Override
	public void setPVP(boolean pvp) {
		this.pvp = pvp;
	}

	@Override
	public String toString() {
		return name;
	}
}
