/*
 * Prepares the onboarding world in three steps. load() copies the bundled world folder into the
 * server's world container when it is absent and registers the world with Multiverse-Core.
 * create() opens the world with the void generator and fixes its rules. setup() binds the
 * configured locations, places the lectern and makes a HologramService when ProtocolLib is
 * enabled. The calls must run in that order, because create() throws before load() and setup()
 * reads the world that create() sets. setup() may run again after a configuration reload, and
 * openBook() shows the configured pages to a player as a written book.
 */
package com.garnotia.minecraft.auth.paper.onboarding.world;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.hologram.HologramService;
import com.onarandombox.MultiverseCore.MultiverseCore;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorldLoader {

  private final GSAuthPaper plugin;
  private final WorldConfigurationLoader configLoader;
  private final WorldGenerator worldGenerator;
  /**
   * load() sets this, and create() and world() check it rather than checking whether a world
   * exists yet.
   */
  private boolean loaded;
  /**
   * The name is taken when load() reads the configuration, so a reload through configLoader()
   * alone doesn't rename the world.
   */
  private String worldName;
  private World world;
  /**
   * This stays null when ProtocolLib isn't enabled during setup().
   */
  private HologramService hologramService;

  public WorldLoader(
      @NonNull final GSAuthPaper plugin
  ) {
    this.plugin = plugin;
    this.configLoader = new WorldConfigurationLoader(this.plugin);
    this.worldGenerator = new WorldGenerator();
  }

  public void load() {
    this.configLoader.load();
    this.worldName = this.configLoader.config().playerSpawn.worldName;
    Path worldPath = this.plugin.getServer().getWorldContainer().toPath().resolve(this.worldName);
    if (!worldPath.toFile().exists()) {
      try {
        // With the default name, this copies the jar resource "/garnotia-room" into the
        // garnotia-room folder of the world container. Errors are only printed, so create() then
        // makes a fresh world with the void generator.
        copyFromJar("/" + this.worldName, worldPath);
      } catch (URISyntaxException | IOException e) {
        e.printStackTrace();
      }
    }

    configLoader.load();
    this.loaded = true;

    if (this.plugin.getServer().getPluginManager().isPluginEnabled("Multiverse-Core")) {
      MultiverseCore core = (MultiverseCore) this.plugin.getServer().getPluginManager()
          .getPlugin("Multiverse-Core");
      String worldName = this.configLoader.config().playerSpawn.worldName;
      // The world is registered only when Multiverse doesn't already know it, so repeated loads
      // don't add it twice.
      if (!core.getMVWorldManager().isMVWorld(worldName)) {
        core.getMVWorldManager()
            .addWorld(worldName, World.Environment.NORMAL, null, WorldType.NORMAL, false, "GSAuth",
                false);
      }
    }
  }

  public void create() {
    if (!this.loaded) {
      throw new RuntimeException("Attempted to register world before loading.");
    }

    // This opens the existing folder if there is one, and chunks missing from it come from the
    // void generator.
    WorldCreator worldCreator = new WorldCreator(this.worldName);
    worldCreator.generator(this.worldGenerator);
    this.world = worldCreator.createWorld();
    if (this.world == null) {
      throw new RuntimeException("Created null world.");
    }

    // Configured locations start with a null world, and binding them here lets setSpawnLocation
    // below use the spawn location.
    this.configLoader.config().playerSpawn.location.setWorld(this.world);
    this.configLoader.config().lectern.location.setWorld(this.world);

    this.world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
    this.world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
    // The time is held at tick 12000 because the daylight cycle is off.
    this.world.setTime(12000L);
    this.world.setThundering(false);
    this.world.setDifficulty(Difficulty.PEACEFUL);
    this.world.setAnimalSpawnLimit(0);
    this.world.setSpawnLocation(spawnLocation());
    this.world.setPVP(false);
    this.world.setDifficulty(Difficulty.PEACEFUL);
  }

  public void setup() {
    WorldConfiguration config = configLoader.config();

    if (this.plugin.getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
      // A new service replaces the previous one on each setup() call.
      this.hologramService = new HologramService();
    } else if (!config.holograms.isEmpty()) {
      this.plugin.getLogger().warning(
          "ProtocolLib is not present, but there are holograms configured for the onboarding room. Please install ProtocolLib if you want this feature to be enabled.");
    }

    // setup() also runs after a config reload, which replaces the Location objects, so the world
    // is bound again to both.
    this.configLoader.config().playerSpawn.location.setWorld(this.world);
    this.configLoader.config().lectern.location.setWorld(this.world);
    // setType replaces whatever block is at the configured spot, so the lectern is rebuilt on each
    // setup().
    Block block = this.configLoader.config().lectern.location.getBlock();
    block.setType(Material.LECTERN);
    // The state is read after setType so that it is a Lectern, and the facing is written back
    // through setBlockData and applied by update().
    Lectern lectern = (Lectern) block.getState();
    org.bukkit.block.data.type.Lectern lecternData = (org.bukkit.block.data.type.Lectern) lectern.getBlockData();
    lecternData.setFacing(config.lectern.facingDirection);
    lectern.setBlockData(lecternData);
    lectern.update();
    // The book item carries no pages, so players see the configured pages only through openBook().
    lectern.getInventory().setItem(0, new ItemStack(Material.WRITTEN_BOOK));
  }

  public void disable() {
    // The null check covers disable() running before any load, and the world is saved as it
    // unloads.
    if (this.worldName != null && Bukkit.getWorld(this.worldName) != null) {
      Bukkit.unloadWorld(this.worldName, true);
    }

    if (this.plugin.getServer().getPluginManager().isPluginEnabled("Multiverse-Core")) {
      MultiverseCore core = (MultiverseCore) this.plugin.getServer().getPluginManager()
          .getPlugin("Multiverse-Core");
      core.getMVWorldManager().unloadWorld(this.configLoader.config().playerSpawn.worldName);
    }
  }

  public @NonNull World world() {
    // Between load() and create() this check passes but null is returned, because only create()
    // sets world.
    if (!this.loaded) {
      throw new RuntimeException("Cannot return world before it is loaded.");
    }

    return this.world;
  }

  public @NonNull Location spawnLocation() {
    // Returns the configuration's own object, so a caller that calls setWorld on it changes the
    // stored spawn.
    return this.configLoader.config().playerSpawn.location;
  }

  /**
   * Copies a directory bundled in the plugin jar to the target path, skipping files that
   * already exist there.
   */
  private void copyFromJar(@NonNull String source, @NonNull final Path target)
      throws URISyntaxException, IOException {

    URL resourceUrl = getClass().getResource(source);
    if (resourceUrl == null) {
      // When no bundled folder exists for this name, nothing is copied.
      return;
    }

    URI resource = resourceUrl.toURI();
    FileSystem fileSystem;

    fileSystem = FileSystems.newFileSystem(
        resource,
        Collections.emptyMap()
    );

    final Path jarPath = fileSystem.getPath(source);

    Files.walkFileTree(jarPath, new SimpleFileVisitor<Path>() {

      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
          throws IOException {

        // Relativized paths are turned into strings because a path from the jar file system can't
        // be resolved against a path from the default file system.
        Path curTarget = target.resolve(jarPath.relativize(dir).toString());
        Files.createDirectories(curTarget);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

        final Path path = target.resolve(jarPath.relativize(file).toString());
        // Existing files are kept, so a partial folder is filled in without being overwritten.
        if (!path.toFile().exists()) {
          Files.copy(file, path);
        }
        return FileVisitResult.CONTINUE;
      }
    });
    // Closed after the copy, so a later copy can open the jar file system again.
    fileSystem.close();
  }

  public @NonNull HologramService hologramService() {
    return this.hologramService;
  }

  public @NonNull WorldConfigurationLoader configLoader() {
    return this.configLoader;
  }

  public void openBook(IPlayer player) {
    UUID uuid = player.identity().playerUuid();
    Player bukkitPlayer = Bukkit.getPlayer(uuid);
    if (bukkitPlayer == null) {
      return;
    }

    bukkitPlayer.openBook(book(this.configLoader.config().lectern.lecternPages));
  }

  private @NonNull Book book(List<String> pages) {
    Book.Builder builder = Book.builder();
    builder.title(Component.text("The GarnoTia Book"));
    builder.author(Component.text("GarnoTia"));

    for (String page : pages) {
      // For example, "&bHi<br>there" becomes "Hi", a line break and "there", and the &b code makes
      // the text aqua.
      builder.addPage(
          LegacyComponentSerializer.legacyAmpersand().deserialize(page.replaceAll("<br>", "\n")));
    }

    return builder.build();
  }
}
