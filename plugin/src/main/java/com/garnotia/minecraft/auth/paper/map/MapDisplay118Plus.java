/*
 * Drives the shared QR map display on servers whose CraftBukkit package reports minor version 18
 * or higher, reflecting over net.minecraft classes under subpackage paths. Most entity, frame and
 * connection members are found by short names such as a, ae, ai and b, so each lookup depends on
 * the running server's exact class layout. initReflections caches the base entity class for later
 * calls. Frames are built, given an item and sent as spawn and metadata packets, then removed with
 * one destroy packet. The grid lies three blocks above the player, with frames facing DOWN.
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

public class MapDisplay118Plus extends MapDisplayBase{
			
	private static final String VERSION;
	private static final String NMS_PREFIX;
	
    static {
        String[] split = Bukkit.getServer().getClass().getPackage()
            .getName().split("\\.");
        VERSION = split[split.length - 1];
        NMS_PREFIX = "net.minecraft.";
    }

    @Override
    public boolean isApplicable() {
    	if(!VERSION.startsWith("v"))
    		return false;
    	String[] vstr = VERSION.replace("v", "").split("_");    	 
  	  	// Any minor version of 18 or more is accepted, with no upper bound: 'v1_20' splits to [1,
  	  	// 20] and passes, while 'v1_17' fails.
  	  	return vstr.length >= 2 && vstr[0].equals("1") && Integer.parseInt(vstr[1]) >= 18;
    }

    private Class clsNmsEntity;
	
	@Override
	protected void initReflections() {
    	try {
	  		// If this lookup throws, the trace is printed and clsNmsEntity stays null, so its
	  		// later uses fail inside show's try block.
	  		clsNmsEntity = nms("world.entity.Entity");
			
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}  
	}
	
	@Override
	protected Object createEntityItemFrame(Location l, BlockFace direction) throws Exception {
		
		Class clsNmsEntityTypes = nms("world.entity.EntityTypes");
		Class clsNmsWorld = nms("world.level.World");
		Class clsNmsEntityItemFrame = nms("world.entity.decoration.EntityItemFrame");
		

		
		// The static field named R is read with a null receiver and becomes the first constructor
		// argument. The world handle comes from the Bukkit world's field named world.
		Object entityTypes = makeAccessible(clsNmsEntityTypes.getDeclaredField("R")).get(null);
		Object nmsWorld = makeAccessible(l.getWorld().getClass().getDeclaredField("world")).get(l.getWorld());
		
		
		
				
		Object nmsItemFrame = makeAccessible(clsNmsEntityItemFrame.getDeclaredConstructor(clsNmsEntityTypes, clsNmsWorld)).newInstance(entityTypes, nmsWorld);
		// Coordinates are block integers widened to double, so the frame snaps to the block grid,
		// and both angle arguments are 0.
		makeAccessible(clsNmsEntity.getDeclaredMethod("a", double.class, double.class, double.class, float.class, float.class)).invoke(nmsItemFrame, 
				l.getBlockX(), l.getBlockY(), l.getBlockZ(), 0, 0);
		Class clsNmsEnumDirection = nms("core.EnumDirection");
		Object nmsDirectionUp = Enum.valueOf(clsNmsEnumDirection, direction.toString());
		makeAccessible(clsNmsEntityItemFrame.getDeclaredMethod("a", clsNmsEnumDirection)).invoke(nmsItemFrame, nmsDirectionUp);
		

		
		return nmsItemFrame;
	}

	@Override
	protected void setEntityItemFrameItem(Object itemFrame, Object item) throws Exception {
		// This lookup needs exact parameter types on the frame's own runtime class, and false is
		// passed as the boolean.
		makeAccessible(itemFrame.getClass().getDeclaredMethod("a", item.getClass(), boolean.class)
				).invoke(itemFrame, item, false);	
	}

	@Override
	protected Object createEntitySpawnPacket(Object itemFrame) throws Exception {
		Class clsNmsPacketPlayOutSpawnEntity = nms("network.protocol.game.PacketPlayOutSpawnEntity");
		Object nmsFakeSpawn = makeAccessible(clsNmsPacketPlayOutSpawnEntity.getDeclaredConstructor(clsNmsEntity)).newInstance(itemFrame);
		return nmsFakeSpawn;
	}

	@Override
	protected Object createMetaDataPacket(Object itemFrame) throws Exception {		
		Class clsNmsPacketPlayOutEntityMetadata = nms("network.protocol.game.PacketPlayOutEntityMetadata");
		Class clsNmsDataWatcher = nms("network.syncher.DataWatcher");
			
		// The id and data watcher of the same frame object feed the metadata packet, so it targets
		// the entity the spawn packet was built from.
		int frameEntityId = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("ae")).invoke(itemFrame);
		Object nmsFrameDataWatcher = makeAccessible(clsNmsEntity.getDeclaredMethod("ai")).invoke(itemFrame);
		Object nmsMetadata = makeAccessible( 
				clsNmsPacketPlayOutEntityMetadata.getDeclaredConstructor(int.class, clsNmsDataWatcher, boolean.class)
				).newInstance(frameEntityId, nmsFrameDataWatcher, false);
		
		return nmsMetadata;
	}

	@Override
	protected Object getPlayerConnection(Object entityPlayer) throws Exception {
		Object nmsPlayerConnection = makeAccessible(entityPlayer.getClass().getDeclaredField("b")).get(entityPlayer);
		return nmsPlayerConnection;
	}

	@Override
	protected void sendPacket(Object playerConnection, Object packet) throws Exception {
		Class clsNmsPacket = nms("network.protocol.Packet");
		makeAccessible(playerConnection.getClass().getDeclaredMethod("a", clsNmsPacket)).invoke(playerConnection, packet);		
	}

	@Override
	protected Object createDestroyEntityPacket(Object... itemFrames) throws Exception {
		int[] ids = new int[itemFrames.length];
		for(int i = 0; i < itemFrames.length; ++i) {
			// One id is collected per frame, in argument order. With no frames, the destroy packet
			// carries an empty array.
			ids[i] = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("ae")).invoke(itemFrames[i]);
		}
		Class clsNmsPacketPlayOutEntityDestroy = nms("network.protocol.game.PacketPlayOutEntityDestroy");
		Object nmsDestroy = makeAccessible(clsNmsPacketPlayOutEntityDestroy.getDeclaredConstructor(int[].class)).newInstance(new Object[] {ids});	
		return nmsDestroy;
	}

	@Override
	protected void sendMapView(Player player, ItemStack item) {
		player.sendMap(((MapMeta)item.getItemMeta()).getMapView());
	}

	@Override
	protected List<List<Location>> computeMapLocations(int width, int height, Location playerLocation) {

		List<List<Location>> ret = new ArrayList<>();
		for(int y = 0; y < height; ++y) {
			List<Location> l = new ArrayList<>();
			for(int x = 0; x < width; ++x) {
				// For width 2 and height 3, the x offsets are -1, 0 and the z offsets are 3/2-y =
				// 1, 0, -1, all three blocks up, so an even width leans one block toward negative
				// x.
				Location loc = playerLocation.clone().add(-width/2 + x, 3, height/2 - y);
				l.add(loc);
			}
			ret.add(l);
		}
		return ret;
	}

	@Override
	protected BlockFace getMapFacing() {
		return BlockFace.DOWN;
	}
		
	private Class nms(String name) throws ClassNotFoundException {
		return Class.forName(NMS_PREFIX + name);
	}
}
