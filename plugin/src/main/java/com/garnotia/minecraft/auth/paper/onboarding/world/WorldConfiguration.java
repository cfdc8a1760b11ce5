/*
 * Holds the onboarding room settings as public fields with defaults, which the configuration
 * loader maps from onboarding.yml through Configurate's object mapper. Each Location here is built
 * with a null world, and WorldLoader binds the spawn and lectern locations to the room world once
 * it exists. The world name is also used as the name of the bundled world directory that is copied
 * out of the plugin jar.
 */
package com.garnotia.minecraft.auth.paper.onboarding.world;

import com.garnotia.minecraft.auth.paper.hologram.Hologram;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.spongepowered.configurate.objectmapping.ConfigSerializable;
import org.spongepowered.configurate.objectmapping.meta.Comment;

@SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal"})
public class WorldConfiguration {

  public Map<String, Hologram> holograms = Map.of(
      "welcome1",
      new Hologram(
          List.of(
              "&7Hello! You need to authenticate with &aGarnoTia",
              "&7to play on this server. Run &b/gslink",
              " &7look up, and scan the QR code with the",
              "&bGarnoTia&7 app."
          ),
          new Location(
              null,
              -7,
              62,
              1
          )
      ),
      "welcome2",
      new Hologram(
          List.of("&7Learn more about GarnoTia at &bwww.authroom.example&7."),
          new Location(
              null,
              3,
              62,
              -4
          )
      )
  );

  public PlayerSpawn playerSpawn = new PlayerSpawn();
  public Lectern lectern = new Lectern();

  @ConfigSerializable
  public static class PlayerSpawn {

    /**
     * Yaw 50 and pitch 10 set the direction the player faces, and the .5 offsets place the player
     * in the middle of the block.
     */
    public Location location = new Location(
        null,
        3.5,
        60,
        -4.5,
        50,
        10
    );

    public String worldName = "garnotia-room";
  }

  @ConfigSerializable
  public static class Lectern {

    public Location location = new Location(
        null,
        -4,
        60,
        1
    );

    @Comment("The direction of the lectern. May be NORTH, EAST, SOUTH, or WEST.")
    public BlockFace facingDirection = BlockFace.EAST;

    /**
     * WorldLoader renders these pages by turning "<br>" into a line break and "&" codes into
     * colours.
     */
    @Comment("The list of lectern pages.")
    public List<String> lecternPages = List.of(
        "Hello, and welcome to GarnoTia!\nThis is on the next line.",
        "This is on the next page."
    );
  }
}
