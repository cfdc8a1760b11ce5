/*
 * Shows text holograms to players using only client-side packets: each line becomes a fake armor
 * stand entity, created by a spawn packet and named by a metadata packet. The packets for a
 * hologram are built once, on its first show, and stored for that hologram instance. Every later
 * player is sent the same stored packets. Entity ids come from one descending counter shared by
 * all holograms in this service.
 */
package com.garnotia.minecraft.auth.paper.hologram;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.checkerframework.checker.nullness.qual.NonNull;

public class HologramService {

    private final @NonNull ProtocolManager protocolManager;
    /**
     * Keyed by Hologram identity, and nothing here removes entries, so each hologram's packets and
     * ids are kept for the life of the service.
     */
    private final @NonNull Map<Hologram, HologramInstance> hologramMap;
    /**
     * Decremented once per line and never reused; for example, a first hologram with three lines
     * takes MAX_VALUE, MAX_VALUE-1 and MAX_VALUE-2.
     */
    private int currentHologramId;

    public HologramService() {
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.hologramMap = new HashMap<>();
        // Counts down from the top of the id range, far from the ids the server hands out from 0 up.
        this.currentHologramId = Integer.MAX_VALUE;
    }

    public void show(@NonNull Player player, @NonNull Hologram hologram) {
        if (this.hologramMap.containsKey(hologram))
            this.show(player, this.hologramMap.get(hologram));
        else {
            // On a first show the instance is built and stored, so the call below finds it in the
            // map, takes the branch above and recurses only once.
            this.hologramMap.put(hologram, this.createHologramInstance(hologram));
            this.show(player, hologram);
        }
    }

    public @NonNull List<HologramInstance> instances() {
        // Returns a copy, so changes a caller makes to the list do not alter the map.
        return new ArrayList<>(this.hologramMap.values());
    }


    private void show(@NonNull Player player, @NonNull HologramInstance instance) {
        try {
            for (Pair<PacketContainer, PacketContainer> packets : instance.packetContainers()) {
                // The spawn packet goes before the metadata so the client already has the entity
                // when metadata for its id arrives.
                this.protocolManager.sendServerPacket(player, packets.getFirst());
                this.protocolManager.sendServerPacket(player, packets.getSecond());
            }


        } catch (InvocationTargetException e) {
            // A failed send ends the loop, so the remaining lines are not sent to this player.
            e.printStackTrace();
        }
    }

    private @NonNull HologramInstance createHologramInstance(@NonNull Hologram hologram) {
        int lineIndex = 0;
        List<Pair<PacketContainer, PacketContainer>> packets = new ArrayList<>();
        // Each slot is filled with the entity id assigned to that line in the loop below.
        int[] ids = new int[hologram.lines.size()];
        for (int i = 0; i < hologram.lines.size(); i++) {
            String line = hologram.lines.get(i);

            int entityId = this.currentHologramId--;
            ids[i] = entityId;

            double x = hologram.location.getX();
            // Each line sits 0.28 below the one before; for example, line index 2 is at the anchor
            // y minus 0.56. lineIndex always equals i.
            double y = hologram.location.getY() - (lineIndex * 0.28);
            double z = hologram.location.getZ();

            PacketContainer spawnPacket = this.createSpawnPacket(entityId, x, y, z);
            PacketContainer dataPacket = this.createDataPacket(line, entityId);
            packets.add(new Pair(spawnPacket, dataPacket));
            lineIndex++;
        }
        return new HologramInstance(hologram, packets, ids);
    }

    private @NonNull PacketContainer createSpawnPacket(int entityId, double x, double y, double z) {
        PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.SPAWN_ENTITY);

        // Writes the armor stand type, the entity id into integer slot 0, a new random UUID, and
        // then x, y and z into double slots 0 to 2.
        packet.getEntityTypeModifier().write(0, EntityType.ARMOR_STAND);

        packet.getIntegers().write(0, entityId);
        packet.getIntegers().write(1, 1);
        packet.getUUIDs().write(0, UUID.randomUUID());
        packet.getDoubles().write(0, x);
        packet.getDoubles().write(1, y);
        packet.getDoubles().write(2, z);
        return packet;
    }

    private @NonNull PacketContainer createDataPacket(@NonNull String line, int entityId) {
        PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.ENTITY_METADATA);

        packet.getIntegers().write(0, entityId);

        WrappedDataWatcher watcher = new WrappedDataWatcher();

        WrappedDataWatcher.Serializer byteSerializer = WrappedDataWatcher.Registry.get(Byte.class);
        WrappedDataWatcher.Serializer booleanSerializer = WrappedDataWatcher.Registry.get(Boolean.class);

        // Each '&' becomes '§' before parsing, and only the first component of the parsed result
        // is kept as the name.
        Optional<?> nameOpt = Optional.of(WrappedChatComponent.fromChatMessage(line.replace('&', '§'))[0]
                .getHandle());
        // Metadata index 2 uses the optional chat component serializer, which matches the Optional
        // value written to it below.
        WrappedDataWatcher.WrappedDataWatcherObject nameObject =
                new WrappedDataWatcher.WrappedDataWatcherObject(
                        2, WrappedDataWatcher.Registry.getChatComponentSerializer(true));

        watcher.setObject(0, byteSerializer, (byte) 0x20);
        watcher.setObject(nameObject, nameOpt);
        watcher.setObject(3, booleanSerializer, true);

        // Copies all the values set on the watcher into the packet's watchable collection at slot
        // 0.
        packet.getWatchableCollectionModifier().write(0, watcher.getWatchableObjects());

        return packet;
    }

}
