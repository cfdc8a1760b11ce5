/*
 * Adapts the shared QR map display to servers whose CraftBukkit package reports minor version 17,
 * reaching server internals by reflection on net.minecraft classes under subpackage paths.
 * initReflections caches the base entity class, which the frame, metadata and destroy methods then
 * use for their method lookups. Each frame is built, given an item, and turned into spawn and
 * metadata packets written to the player's connection, and one destroy packet later removes them
 * all. Frames sit on a horizontal grid three blocks above the player, facing DOWN.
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

public class MapDisplay117 extends MapDisplayBase{
			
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
  	  	// Every 'v' is removed and the rest is split on '_'. For example, 'v1_17' gives [1, 17],
  	  	// which has length 2, first part 1 and minor 17, so it matches. A segment not starting
  	  	// with 'v' was already rejected.
  	  	return vstr.length >= 2 && vstr[0].equals("1") && Integer.parseInt(vstr[1]) == 17;
    }

    /**
     * Set once by initReflections. If that lookup fails it stays null, and the methods that use it
     * throw, which show catches.
     */
    private Class clsNmsEntity;
    
	@Override
	protected void initReflections() {
    	try {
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
		

		
		Object entityTypes = makeAccessible(clsNmsEntityTypes.getDeclaredField("R")).get(null);
		Object nmsWorld = makeAccessible(l.getWorld().getClass().getDeclaredField("world")).get(l.getWorld());
		
		// The frame is only constructed here and never added to the world, so it exists for the
		// player solely through the packets sent later.
		Object nmsItemFrame = makeAccessible(clsNmsEntityItemFrame.getDeclaredConstructor(clsNmsEntityTypes, clsNmsWorld)).newInstance(entityTypes, nmsWorld);
		makeAccessible(clsNmsEntity.getDeclaredMethod("setLocation", double.class, double.class, double.class, float.class, float.class)).invoke(nmsItemFrame, 
				l.getBlockX(), l.getBlockY(), l.getBlockZ(), 0, 0);
		Class clsNmsEnumDirection = nms("core.EnumDirection");
		// The BlockFace constant name must equal an EnumDirection constant name, or valueOf throws
		// IllegalArgumentException.
		Object nmsDirectionUp = Enum.valueOf(clsNmsEnumDirection, direction.toString());
		makeAccessible(clsNmsEntityItemFrame.getDeclaredMethod("setDirection", clsNmsEnumDirection)).invoke(nmsItemFrame, nmsDirectionUp);
		

		
		return nmsItemFrame;
	}

	@Override
	protected void setEntityItemFrameItem(Object itemFrame, Object item) throws Exception {
		// getDeclaredMethod needs an exact match, so the item's runtime class must be the declared
		// parameter type on the frame's own class.
		makeAccessible(itemFrame.getClass().getDeclaredMethod("setItem", item.getClass(), boolean.class)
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
			
		int frameEntityId = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("getId")).invoke(itemFrame);
		Object nmsFrameDataWatcher = makeAccessible(clsNmsEntity.getDeclaredMethod("getDataWatcher")).invoke(itemFrame);
		Object nmsMetadata = makeAccessible( 
				clsNmsPacketPlayOutEntityMetadata.getDeclaredConstructor(int.class, clsNmsDataWatcher, boolean.class)
				).newInstance(frameEntityId, nmsFrameDataWatcher, false);
		
		return nmsMetadata;
	}

	@Override
	protected Object getPlayerConnection(Object entityPlayer) throws Exception {
		// getDeclaredField searches only the handle's runtime class, not its superclasses, for the
		// field named b.
		Object nmsPlayerConnection = makeAccessible(entityPlayer.getClass().getDeclaredField("b")).get(entityPlayer);
		return nmsPlayerConnection;
	}

	@Override
	protected void sendPacket(Object playerConnection, Object packet) throws Exception {
		Class clsNmsPacket = nms("network.protocol.Packet");
		makeAccessible(playerConnection.getClass().getDeclaredMethod("sendPacket", clsNmsPacket)).invoke(playerConnection, packet);		
	}

	@Override
	protected Object createDestroyEntityPacket(Object... itemFrames) throws Exception {
		int[] ids = new int[itemFrames.length];
		for(int i = 0; i < itemFrames.length; ++i) {
			ids[i] = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("getId")).invoke(itemFrames[i]);
		}
		Class clsNmsPacketPlayOutEntityDestroy = nms("network.protocol.game.PacketPlayOutEntityDestroy");
		// The id array is wrapped so it reaches the constructor as its single int[] argument.
		Object nmsDestroy = makeAccessible(clsNmsPacketPlayOutEntityDestroy.getDeclaredConstructor(int[].class)).newInstance(new Object[] {ids});	
		return nmsDestroy;
	}

	@Override
	protected void sendMapView(Player player, ItemStack item) {
		// The cast requires a map item, and sendMap pushes that view's contents to this player
		// only.
		player.sendMap(((MapMeta)item.getItemMeta()).getMapView());
	}

	@Override
	protected List<List<Location>> computeMapLocations(int width, int height, Location playerLocation) {

		List<List<Location>> ret = new ArrayList<>();
		for(int y = 0; y < height; ++y) {
			List<Location> l = new ArrayList<>();
			for(int x = 0; x < width; ++x) {
				// For width 3 and height 2, the x offsets are -3/2+x = -1, 0, 1 and the z offsets
				// are 2/2-y = 1, 0, all three blocks up. Integer division shifts even sizes: width
				// 2 gives -1, 0.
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
