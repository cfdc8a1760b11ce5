/*
 * Runs the version-independent steps for showing a QR code to one player as a grid of maps in item
 * frames, leaving every server-internal step to a version-specific subclass. show lazily runs
 * initReflections and builds the map items, then asks the subclass for positions and facing. For
 * each cell it then creates a frame, sets its item and sends spawn and metadata packets to that
 * player only, before pushing each map's contents. The returned completer removes the frames, and
 * helpers resolve CraftBukkit classes and open reflective members.
 */
package com.garnotia.minecraft.auth.paper.map;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.map.IMapDisplay;
import com.garnotia.minecraft.auth.paper.abstraction.PaperPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class MapDisplayBase implements IMapDisplay{

	/**
	 * Computed when the class loads, from the running server's CraftBukkit package, so
	 * cb("inventory.CraftItemStack") resolves a class in that same package.
	 */
	private final static String CB_PREFIX = Bukkit.getServer().getClass().getPackage().getName() + ".";
	
	protected Object getEntityPlayer(Player player) throws Exception {
		// getMethod finds the public getHandle on the player's runtime class or its superclasses,
		// and its result is what getPlayerConnection receives.
		Method getHandle = player.getClass().getMethod("getHandle");
		getHandle.setAccessible(true);
		return getHandle.invoke(player);
	}
	

	
	protected Object nmsItemStack(ItemStack item) throws Exception {
		Class clsCbCraftItemStack = cb("inventory.CraftItemStack");		
		// asNMSCopy is static, hence the null receiver, and its result is what
		// setEntityItemFrameItem receives.
		return makeAccessible(clsCbCraftItemStack.getDeclaredMethod("asNMSCopy", ItemStack.class)).invoke(null, item);
	}
	
		
	protected abstract void initReflections();
	
	protected abstract Object createEntityItemFrame(Location l, BlockFace direction) throws Exception;
	
	protected abstract void setEntityItemFrameItem(Object itemFrame, Object item) throws Exception;

	protected abstract Object createEntitySpawnPacket(Object itemFrame) throws Exception; 
	
	protected abstract Object createMetaDataPacket(Object itemFrame) throws Exception; 
	
	protected abstract Object getPlayerConnection(Object entityPlayer) throws Exception;

	protected abstract void sendPacket(Object playerConnection, Object packet) throws Exception;	
	
	protected abstract Object createDestroyEntityPacket(Object... itemFrames) throws Exception;
	
	protected abstract void sendMapView(Player player, ItemStack item);
		
	protected abstract BlockFace getMapFacing();
	
	protected abstract List<List<Location>> computeMapLocations(int width, int height, Location playerLocation);
	
	
	/**
	 * A per-instance flag, so initReflections runs only on this instance's first show call.
	 */
	private boolean inited;
	
	@Override	
	public DisplayCompleter show(IPlayer iplayer, String qr) {
		if(!inited) {
			initReflections();
			inited = true;
		}
		
		
		List<List<ItemStack>> mapItems = MapDisplay.generateQRItems(qr, 256);
		Player player = ((PaperPlayer)iplayer).getPlayer();
		try {
			Object nmsPlayer = getEntityPlayer(player);
			Object nmsPlayerConnection = getPlayerConnection(nmsPlayer);
			
			List<Object> itemFrames = new ArrayList<>();
			// The list's size is passed as the first dimension and the first row's size as the
			// second. An empty list throws here, which ends in the no-op completer below.
			List<List<Location>> mapLocations = computeMapLocations(mapItems.size(), mapItems.get(0).size(), player.getLocation());
			
			for(int y = 0; y < mapItems.size(); ++y) {
				for(int x = 0; x < mapItems.get(y).size(); ++x) {
					
					Location loc = mapLocations.get(y).get(x);
					Object nmsItemFrame = createEntityItemFrame(loc, getMapFacing());
					itemFrames.add(nmsItemFrame);
					
					
					Object nmsMapItem = nmsItemStack(mapItems.get(y).get(x));
					setEntityItemFrameItem(nmsItemFrame, nmsMapItem);
					
					//item frame fake spawn
					Object nmsFakeSpawn = createEntitySpawnPacket(nmsItemFrame);
					
					//item frame metadata	
					Object nmsMetadata = createMetaDataPacket(nmsItemFrame);
							
					// Spawn goes before metadata, so the client has the entity before data
					// addressed to its id arrives.
					sendPacket(nmsPlayerConnection, nmsFakeSpawn);
					sendPacket(nmsPlayerConnection, nmsMetadata);
				}
			}
						
			mapItems.forEach(l -> l.forEach(item -> sendMapView(player, item)));
		
			
			// The completer captures the frame list and connection, and removes every frame with a
			// single destroy packet. Errors there are only printed.
			return () -> {
				try {
					Object nmsDestroy = createDestroyEntityPacket(itemFrames.toArray());
					sendPacket(nmsPlayerConnection, nmsDestroy);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			};

		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure before this point yields a completer that does nothing.
			return () -> {};
		}
	}
	
	protected final Class cb(String name) throws ClassNotFoundException {
		return Class.forName(CB_PREFIX + name);
	}
	
	protected final Field makeAccessible(Field field) {
		field.setAccessible(true);
		return field;
	}
	
	protected final Method makeAccessible(Method method) {
		method.setAccessible(true);
		return method;
	}
	
	protected final Constructor makeAccessible(Constructor constructor) {
		constructor.setAccessible(true);
		return constructor;
	}
	
	
	
}
