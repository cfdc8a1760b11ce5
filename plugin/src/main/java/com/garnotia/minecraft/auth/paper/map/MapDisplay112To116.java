/*
 * Map display adapter for servers whose CraftBukkit package version is 1.12 to 1.16, built
 * entirely on reflection against versioned net.minecraft.server classes. It constructs a
 * server-side item frame at a block location with a facing and puts an item in it. It then turns
 * that frame into spawn, metadata and destroy packets written straight to a player's connection;
 * nothing here adds the frame to a world. Map tiles are placed in a grid three blocks above the
 * player, with the frames facing down.
 */
package com.garnotia.minecraft.auth.paper.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

public class MapDisplay112To116 extends MapDisplayBase {
  /**
   * The last segment of the server package, such as v1_16_R3, which also forms the NMS class
   * prefix.
   */
  private static final String VERSION     = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[Bukkit.getServer().getClass().getPackage().getName().split("\\.").length - 1];
  private static final String NMS_PREFIX  = "net.minecraft.server." + VERSION + ".";
  /**
   * Filled by initReflections and used by the spawn, metadata and destroy packet methods, which
   * need it set first. If the lookup fails it stays null.
   */
  private Class               clsNmsEntity;

  public boolean isApplicable() {
    if (!VERSION.startsWith("v")) {
      return false;
    }
    String[] vstr = VERSION.replace("v", "").split("_");

    // v1_16_R3 splits into 1, 16 and R3, and 16 lies within 12..16, so it applies; v1_17_R1 does
    // not.
    return vstr.length >= 2
        && vstr[0].equals("1")
        && 12 <= Integer.parseInt(vstr[1])
        && Integer.parseInt(vstr[1]) <= 16;
  }

  protected void initReflections() {
    try {
      clsNmsEntity = nms("Entity");
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Builds an NMS item frame from the world's internal handle, places it at the block coordinates
   * of l with zero rotation, and sets its facing. Any reflective failure propagates to the caller.
   */
  protected Object createEntityItemFrame(Location l, BlockFace direction) throws Exception {
    // bukkit -> NMS
    Class clsNmsEntityTypes = nms("EntityTypes");
    Class clsNmsWorld = nms("World");
    Class clsNmsEntity = nms("Entity");
    Class clsNmsEntityItemFrame = nms("EntityItemFrame");

    // EntityTypes.ITEM_FRAME
    Object entityTypes = makeAccessible(clsNmsEntityTypes.getDeclaredField("ITEM_FRAME")).get(null);
    // world.world
    Object nmsWorld = makeAccessible(l.getWorld().getClass().getDeclaredField("world")).get(l.getWorld());
    // fakeEntity = new EntityItemFrame(EntityTypes.ITEM_FRAME, world);
    Object nmsItemFrame = makeAccessible(clsNmsEntityItemFrame.getDeclaredConstructor(clsNmsEntityTypes, clsNmsWorld)).newInstance(entityTypes, nmsWorld);
    // fakeEntity.setLocation(l.getBlockX(), l.getBlockY(), l.getBlockZ(), 0, 0)
    makeAccessible(clsNmsEntity.getDeclaredMethod("setLocation", double.class, double.class, double.class, float.class, float.class)).invoke(nmsItemFrame, l.getBlockX(), l.getBlockY(), l.getBlockZ(), 0, 0);
    // set the direction
    Class clsNmsEnumDirection = nms("EnumDirection");
    // The Bukkit face name must match an NMS direction constant, such as DOWN, or valueOf throws.
    Object nmsDirectionUp = Enum.valueOf(clsNmsEnumDirection, direction.toString());
    makeAccessible(clsNmsEntityItemFrame.getDeclaredMethod("setDirection", clsNmsEnumDirection)).invoke(nmsItemFrame, nmsDirectionUp);

    return nmsItemFrame;
  }

  /**
   * setItem is looked up on the frame's runtime class, using the item's exact runtime class as the
   * parameter type.
   */
  protected void setEntityItemFrameItem(Object itemFrame, Object item) throws Exception {
    // fakeItemFrame.setItem(itemStack, false);
    makeAccessible(itemFrame.getClass().getDeclaredMethod("setItem", item.getClass(), boolean.class)).invoke(itemFrame, item, false);
  }

  protected Object createEntitySpawnPacket(Object itemFrame) throws Exception {
    // NMS -> Packet
    Class clsNmsPacketPlayOutSpawnEntity = nms("PacketPlayOutSpawnEntity");
    // packetSpawn = new PacketPlayOutSpawnEntity(fakeItemFrame);
    Object nmsFakeSpawn = makeAccessible(clsNmsPacketPlayOutSpawnEntity.getDeclaredConstructor(clsNmsEntity)).newInstance(itemFrame);
    return nmsFakeSpawn;
  }

  protected Object createMetaDataPacket(Object itemFrame) throws Exception {
    // Packet -> NMS
    Class clsNmsPacketPlayOutEntityMetadata = nms("PacketPlayOutEntityMetadata");
    Class clsNmsDataWatcher = nms("DataWatcher");
    // fakeItemFrame.getId()
    int frameEntityId = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("getId")).invoke(itemFrame);
    // fakeItemFrame.getDataWatcher()
    Object nmsFrameDataWatcher = makeAccessible(clsNmsEntity.getDeclaredMethod("getDataWatcher")).invoke(itemFrame);
    // metaPacket = new PacketPlayOutEntityMetadata(../.., false)
    Object nmsMetadata = makeAccessible(clsNmsPacketPlayOutEntityMetadata.getDeclaredConstructor(int.class, clsNmsDataWatcher, boolean.class)).newInstance(frameEntityId, nmsFrameDataWatcher, false);
    return nmsMetadata;
  }

  protected Object getPlayerConnection(Object entityPlayer) throws Exception {
    // playerConnection
    Object nmsPlayerConnection = makeAccessible(entityPlayer.getClass().getDeclaredField("playerConnection")).get(entityPlayer);
    return nmsPlayerConnection;
  }

  protected void sendPacket(Object playerConnection, Object packet) throws Exception {
    // NMS -> Packet
    Class clsNmsPacket = nms("Packet");
    // playerConnection.sendPacket
    makeAccessible(playerConnection.getClass().getDeclaredMethod("sendPacket", clsNmsPacket)).invoke(playerConnection, packet);
  }

  /**
   * Ids are collected in argument order, so a single packet removes every given frame.
   */
  protected Object createDestroyEntityPacket(Object... itemFrames) throws Exception {
    int[] ids = new int[itemFrames.length];
    for (int i = 0; i < itemFrames.length; i++) {
      ids[i] = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("getId")).invoke(itemFrames[i]);
    }
    Class clsNmsPacketPlayOutEntityDestroy = nms("PacketPlayOutEntityDestroy");
    // Wrapping in Object[] passes the int array as the constructor's single argument.
    Object nmsDestroy = makeAccessible(clsNmsPacketPlayOutEntityDestroy.getDeclaredConstructor(int[].class)).newInstance(new Object[] { ids });
    return nmsDestroy;
  }

  /**
   * Pushes the item's map view to the player so the tile data is available for the frame.
   */
  protected void sendMapView(Player player, ItemStack item) {
    player.sendMap(((MapMeta) item.getItemMeta()).getMapView());
  }

  /**
   * With width 3 and height 2, x offsets run -1, 0, 1 and z offsets run 1 then 0, all three blocks
   * up. Integer division shifts even sizes, so width 2 gives -1 and 0.
   */
  protected List<List<Location>> computeMapLocations(int width, int height, Location playerLocation) {
    List<List<Location>> ret = new ArrayList<>();
    for (int y = 0; y < height; y++) {
      List<Location> l = new ArrayList<>();
      for (int x = 0; x < width; x++) {
        Location loc = playerLocation.clone().add(-width / 2 + x, 3, height / 2 - y);
        l.add(loc);
      }
      ret.add(l);
    }
    return ret;
  }

  /**
   * Frames face down so the maps look towards the player standing below them.
   */
  protected BlockFace getMapFacing() {
    return BlockFace.DOWN;
  }

  private Class nms(String name) throws ClassNotFoundException {
    return Class.forName(NMS_PREFIX + name);
  }
}
