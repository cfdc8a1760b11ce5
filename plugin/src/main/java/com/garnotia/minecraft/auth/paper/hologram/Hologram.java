/*
 * Holds the text lines and anchor location of one hologram in final fields; it defines no equals
 * or hashCode, so a map keyed by it matches only this same instance.
 */
package com.garnotia.minecraft.auth.paper.hologram;

import java.util.List;

import org.bukkit.Location;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Hologram {

    protected final List<String> lines;
    protected final Location location;

    public Hologram(@NonNull List<String> lines, @NonNull Location location) {
        this.lines = lines;
        this.location = location;
    }

    public @NonNull List<String> lines() {
        return lines;
    }

    public @NonNull Location location() {
        return location;
    }

}
