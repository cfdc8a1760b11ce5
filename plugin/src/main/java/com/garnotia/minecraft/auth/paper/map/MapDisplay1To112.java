/*
 * Implements the display steps for servers whose CraftBukkit package reports minor version 12 or
 * lower. There, server classes live in a package named after that version segment and are
 * addressed by simple class names. initReflections caches the base entity class, and the other
 * methods build an item frame, set its item and produce spawn, metadata and destroy packets sent
 * over the player's connection. Frames stand in a vertical wall one block toward negative Z of the
 * player, facing SOUTH, and map contents are fetched using each item's durability.
 */
package com.garnotia.minecraft.auth.paper.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;

public class MapDisplay1To112 extends MapDisplayBase{
		
	
	private static final String VERSION;
	private static final String NMS_PREFIX;
	
    static {
        String[] split = Bukkit.getServer().getClass().getPackage()
            .getName().split("\\.");
        VERSION = split[split.length - 1];
        // Because the version segment is part of the package, nms("Entity") resolves
        // net.minecraft.server.<segment>.Entity.
        NMS_PREFIX = "net.minecraft.server." + VERSION + ".";
    }
    
    @Override
    public boolean isApplicable() {
    	if(!VERSION.startsWith("v"))
    		return false;
    	String[] vstr = VERSION.replace("v", "").split("_");    	 
  	  	// For example, 'v1_8' splits to [1, 8] and passes, while any minor number above 12 fails.
  	  	return vstr.length >= 2 && vstr[0].equals("1") && Integer.parseInt(vstr[1]) <= 12;
    }

    private Class clsNmsEntity;
    
    
	@Override
	protected void initReflections() {
    	try {
	  		clsNmsEntity = nms("Entity");	
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}  
	}

	@Override
	protected Object createEntityItemFrame(Location l, BlockFace direction) throws Exception {

				
		Class clsNmsWorld = nms("World");
		// Entity is looked up afresh here, shadowing the cached field, and this local is what the
		// setLocation lookup below uses.
		Class clsNmsEntity = nms("Entity");
		Class clsNmsEntityItemFrame = nms("EntityItemFrame");
		Class clsNmsEntityHanging = nms("EntityHanging");

		
		Object nmsWorld = makeAccessible(l.getWorld().getClass().getDeclaredField("world")).get(l.getWorld());
				
		// This constructor takes only the world handle, and the frame is never added to the world
		// here.
		Object nmsItemFrame = makeAccessible(clsNmsEntityItemFrame.getDeclaredConstructor(clsNmsWorld)).newInstance(nmsWorld);
		makeAccessible(clsNmsEntity.getDeclaredMethod("setLocation", double.class, double.class, double.class, float.class, float.class)).invoke(nmsItemFrame, 
				l.getBlockX(), l.getBlockY(), l.getBlockZ(), 0, 0);
		Class clsNmsEnumDirection = nms("EnumDirection");
		Object nmsDirectionUp = Enum.valueOf(clsNmsEnumDirection, direction.toString());
		// getDeclaredMethod does not see inherited methods, so setDirection is searched on
		// EntityHanging rather than on the frame class.
		makeAccessible(clsNmsEntityHanging.getDeclaredMethod("setDirection", clsNmsEnumDirection)).invoke(nmsItemFrame, nmsDirectionUp);
		

		
		return nmsItemFrame;
	}

	@Override
	protected void setEntityItemFrameItem(Object itemFrame, Object item) throws Exception {
		makeAccessible(itemFrame.getClass().getDeclaredMethod("setItem", item.getClass(), boolean.class)
				).invoke(itemFrame, item, false);	
	}

	@Override
	protected Object createEntitySpawnPacket(Object itemFrame) throws Exception {
		Class clsNmsPacketPlayOutSpawnEntity = nms("PacketPlayOutSpawnEntity");
		// Besides the frame, this constructor takes an int, which is given the constant 71.
		Object nmsFakeSpawn = makeAccessible(clsNmsPacketPlayOutSpawnEntity.getDeclaredConstructor(clsNmsEntity, int.class)).newInstance(itemFrame, 71);
		return nmsFakeSpawn;
	}

	@Override
	protected Object createMetaDataPacket(Object itemFrame) throws Exception {		
		Class clsNmsPacketPlayOutEntityMetadata = nms("PacketPlayOutEntityMetadata");
		Class clsNmsDataWatcher = nms("DataWatcher");
			
		int frameEntityId = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("getId")).invoke(itemFrame);
		Object nmsFrameDataWatcher = makeAccessible(clsNmsEntity.getDeclaredMethod("getDataWatcher")).invoke(itemFrame);
		Object nmsMetadata = makeAccessible( 
				clsNmsPacketPlayOutEntityMetadata.getDeclaredConstructor(int.class, clsNmsDataWatcher, boolean.class)
				).newInstance(frameEntityId, nmsFrameDataWatcher, false);
		
		return nmsMetadata;
	}

	@Override
	protected Object getPlayerConnection(Object entityPlayer) throws Exception {
		// Here the connection is read from a field named playerConnection declared on the handle's
		// runtime class.
		Object nmsPlayerConnection = makeAccessible(entityPlayer.getClass().getDeclaredField("playerConnection")).get(entityPlayer);
		return nmsPlayerConnection;
	}

	@Override
	protected void sendPacket(Object playerConnection, Object packet) throws Exception {
		Class clsNmsPacket = nms("Packet");
		makeAccessible(playerConnection.getClass().getDeclaredMethod("sendPacket", clsNmsPacket)).invoke(playerConnection, packet);		
	}

	@Override
	protected Object createDestroyEntityPacket(Object... itemFrames) throws Exception {
		int[] ids = new int[itemFrames.length];
		for(int i = 0; i < itemFrames.length; ++i) {
			ids[i] = (Integer) makeAccessible(clsNmsEntity.getDeclaredMethod("getId")).invoke(itemFrames[i]);
		}
		Class clsNmsPacketPlayOutEntityDestroy = nms("PacketPlayOutEntityDestroy");
		Object nmsDestroy = makeAccessible(clsNmsPacketPlayOutEntityDestroy.getDeclaredConstructor(int[].class)).newInstance(new Object[] {ids});	
		return nmsDestroy;
	}

	@Override
	protected void sendMapView(Player player, ItemStack item) {
		try {
			// Bukkit.getMap(short) is called reflectively with the item's durability as its
			// argument. Any failure is printed, and only this item's map is skipped, since
			// sendMapView runs once per item.
			MapView view = (MapView) Bukkit.class.getDeclaredMethod("getMap", short.class).invoke(null, item.getDurability());
			player.sendMap(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected List<List<Location>> computeMapLocations(int width, int height, Location playerLocation) {
		List<List<Location>> ret = new ArrayList<>();
		for(int y = 0; y < height; ++y) {
			List<Location> l = new ArrayList<>();
			for(int x = 0; x < width; ++x) {
				// Maps form a vertical wall. For width 3 and height 2, the x offsets are -1, 0, 1
				// and the y offsets are 2-y = 2, 1, all at z -1, so row 0 is the top row.
				Location loc = playerLocation.clone().add(-width/2 + x, height-y, -1);
				l.add(loc);
			}
			ret.add(l);
		}
		return ret;
	}

	@Override
	protected BlockFace getMapFacing() {
		// SOUTH points toward positive Z, back toward the player standing one block from the wall.
		return BlockFace.SOUTH;
	}
		

	
	private Class nms(String name) throws ClassNotFoundException {
		return Class.forName(NMS_PREFIX + name);
	}

}
