/*
 * Builds client-only item frames that hold map items, reaching server internals by reflection. It
 * applies only when the server class's package ends in a version like v1_19 or later.
 * createEntityItemFrame makes the frame and sets its position and facing. The spawn, metadata and
 * destroy packets are built from that frame and sent through the connection read from the player
 * object. The frames sit in a grid three blocks above the player, facing down. initReflections
 * must fill clsNmsEntity before the packet or frame methods run, since they all call through it.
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

public class MapDisplay119Plus extends MapDisplayBase {

    private static final String VERSION;
    private static final String NMS_PREFIX;

    static {
        // VERSION is the last segment of the server implementation's package name, the only part
        // isApplicable checks.
        final String[] split = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
        VERSION = split[split.length - 1];
        NMS_PREFIX = "net.minecraft.";
    }

    /**
     * Set by initReflections; if the lookup throws, the error is printed and the field stays null.
     */
    private Class clsNmsEntity;

    @Override
    public boolean isApplicable() {
        if (!VERSION.startsWith("v")) {
            return false;
        }
        // Example: "v1_20_R1" becomes "1_20_R1" and splits to ["1","20","R1"]; 20 >= 19, so this
        // returns true. A second part that is not a number makes parseInt throw
        // NumberFormatException.
        String[] vstr = VERSION.replace("v", "").split("_");
        return vstr.length >= 2
                && vstr[0].equals("1")
                && Integer.parseInt(vstr[1]) >= 19;
    }

    @Override
    protected void initReflections() {
        try {
            clsNmsEntity = nms("world.entity.Entity");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected Object createEntityItemFrame(Location location, BlockFace direction) throws Exception {

        // classes
        final Class clsNmsEntityTypes = nms("world.entity.EntityTypes");
        final Class clsNmsWorld = nms("world.level.World");
        final Class clsNmsEntityItemFrame = nms("world.entity.decoration.EntityItemFrame");

        // construct obj
        final Object entityTypes = makeAccessible(clsNmsEntityTypes.getDeclaredField("U")).get(null);
        // The internal world object is read from the field named world on the Bukkit world's
        // runtime class.
        final Object nmsWorld = makeAccessible(location.getWorld().getClass().getDeclaredField("world")).get(location.getWorld());
        final Object nmsItemFrame = makeAccessible(clsNmsEntityItemFrame.getDeclaredConstructor(clsNmsEntityTypes, clsNmsWorld)).newInstance(entityTypes, nmsWorld);

        // set location
        makeAccessible(clsNmsEntity.getDeclaredMethod("a", double.class, double.class, double.class, float.class, float.class)).
                invoke(nmsItemFrame, location.getBlockX(), location.getBlockY(), location.getBlockZ(), 0, 0);

        // set direction
        final Class clsNmsEnumDirection = nms("core.EnumDirection");
        // The BlockFace name must match a constant of the internal enum, or valueOf throws
        // IllegalArgumentException.
        final Object nmsDirectionUp = Enum.valueOf(clsNmsEnumDirection, direction.toString());
        makeAccessible(clsNmsEntityItemFrame.getDeclaredMethod("a", clsNmsEnumDirection)).invoke(nmsItemFrame, nmsDirectionUp);

        return nmsItemFrame;
    }

    @Override
    protected void setEntityItemFrameItem(Object itemFrame, Object item) throws Exception {
        makeAccessible(itemFrame.getClass().getDeclaredMethod("a", item.getClass(), boolean.class)).
                invoke(itemFrame, item, false);
    }

    @Override
    protected Object createEntitySpawnPacket(Object itemFrame) throws Exception {
        final Class clsNmsPacketPlayOutSpawnEntity = nms("network.protocol.game.PacketPlayOutSpawnEntity");
        final Object nmsFakeSpawn = makeAccessible(clsNmsPacketPlayOutSpawnEntity.getDeclaredConstructor(clsNmsEntity)).
                newInstance(itemFrame);
        return nmsFakeSpawn;
    }

    @Override
    protected Object createMetaDataPacket(Object itemFrame) throws Exception {
        // metadata packet
        final Class clsNmsPacketPlayOutEntityMetadata = nms("network.protocol.game.PacketPlayOutEntityMetadata");
        final Class clsNmsDataWatcher = nms("network.syncher.DataWatcher");

        // The int returned here is the id the metadata packet is built for;
        // createDestroyEntityPacket reads ids the same way.
        final int frameEntityId = (int) makeAccessible(clsNmsEntity.getDeclaredMethod("ae")).invoke(itemFrame);
        final Object nmsFrameDataWatcher = makeAccessible(clsNmsEntity.getDeclaredMethod("ai")).invoke(itemFrame);
        final Object nmsMetadata = makeAccessible(
                clsNmsPacketPlayOutEntityMetadata.getDeclaredConstructor(int.class, clsNmsDataWatcher, boolean.class)
        ).newInstance(frameEntityId, nmsFrameDataWatcher, false);

        return nmsMetadata;
    }

    @Override
    protected Object getPlayerConnection(Object entityPlayer) throws Exception {
        final Object nmsPlayerConnection = makeAccessible(entityPlayer.getClass().getDeclaredField("b")).get(entityPlayer);
        return nmsPlayerConnection;
    }

    @Override
    protected void sendPacket(Object playerConnection, Object packet) throws Exception {
        final Class clsNmsPacket = nms("network.protocol.Packet");
        makeAccessible(playerConnection.getClass().getDeclaredMethod("a", clsNmsPacket)).
                invoke(playerConnection, packet);
    }

    @Override
    protected Object createDestroyEntityPacket(Object... itemFrames) throws Exception {
        final int[] ids = new int[itemFrames.length];
        for (int i = 0; i < itemFrames.length; i++) {
            // Ids keep the order of the frames passed in, and an empty call gives an empty array.
            ids[i] = (int) makeAccessible(clsNmsEntity.getDeclaredMethod("ae")).invoke(itemFrames[i]);
        }
        final Class clsNmsPacketPlayOutEntityDestroy = nms("network.protocol.game.PacketPlayOutEntityDestroy");
        // The int array is passed as the single constructor argument.
        final Object nmsDestroy = makeAccessible(clsNmsPacketPlayOutEntityDestroy.getDeclaredConstructor(int[].class)).newInstance(new Object[]{ids});
        return nmsDestroy;
    }

    @Override
    protected void sendMapView(Player player, ItemStack item) {
        // The cast assumes the item's meta is MapMeta; any other item throws ClassCastException.
        player.sendMap(((MapMeta) item.getItemMeta()).getMapView());
    }

    @Override
    protected List<List<Location>> computeMapLocations(int width, int height, Location playerLocation) {
        final List<List<Location>> ret = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            final List<Location> l = new ArrayList<>();
            for (int x = 0; x < width; x++) {
                // Example with width 3 and height 2: x offsets are -1, 0, 1 (since -3/2 truncates
                // to -1); row 0 gets z offset +1 and row 1 gets 0; every spot is 3 blocks above
                // the player.
                final Location loc = playerLocation.clone().add(-width / 2 + x, 3, height / 2 - y);
                l.add(loc);
            }
            ret.add(l);
        }
        return ret;
    }

    @Override
    protected BlockFace getMapFacing() {
        // DOWN matches the grid placed above the player, so the maps face toward them.
        return BlockFace.DOWN;
    }

    //** NMS **//

    private Class nms(String name) throws ClassNotFoundException {
        // Internal class names resolve directly under net.minecraft. with no version segment in
        // the package.
        return Class.forName(NMS_PREFIX + name);
    }

}
