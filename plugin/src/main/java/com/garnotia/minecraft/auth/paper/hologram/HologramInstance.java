/*
 * Bundles a hologram with the packets and entity ids built for it, so the hologram can be shown to
 * more players by sending those same packets again.
 */
package com.garnotia.minecraft.auth.paper.hologram;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.Pair;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HologramInstance {

    private final @NonNull Hologram hologram;
    /**
     * One pair per line, in line order: first the spawn packet, then the metadata packet for the
     * same entity id.
     */
    private final @NonNull List<Pair<PacketContainer, PacketContainer>> packetContainers;
    /**
     * Runs parallel to the hologram's lines, so ids[i] is the entity id of line i.
     */
    private final int[] ids;
    private final @NonNull ProtocolManager protocolManager;

    public HologramInstance(@NonNull Hologram hologram, @NonNull List<Pair<PacketContainer, PacketContainer>> packetContainers, int[] ids) {
        this.hologram = hologram;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.ids = ids;
        this.packetContainers = packetContainers;
    }

    public @NonNull Hologram hologram() {
        return hologram;
    }

    public @NonNull List<Pair<PacketContainer, PacketContainer>> packetContainers() {
        return packetContainers;
    }

    public int[] ids() {
        return ids;
    }

}
