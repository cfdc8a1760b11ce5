/*
 * Synchronized map from player UUID to whether that player holds a required permission set;
 * unknown UUIDs read as false and entries are only overwritten, never removed.
 */
package com.garnotia.minecraft.auth.common.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GSAuthRequiredCache implements IGSAuthRequiredCache
{
    private final Map<UUID, Boolean> requiredSets;
    
    public GSAuthRequiredCache() {
        this.requiredSets = new HashMap<UUID, Boolean>();
    }
    
    @Override
    public synchronized void setHasRequiredPermSet(final UUID uuid, final boolean isRequiredPermSet) {
        this.requiredSets.put(uuid, isRequiredPermSet);
    }
    
    @Override
    public synchronized boolean hasRequiredPermSet(final UUID uuid) {
        return this.requiredSets.getOrDefault(uuid, false);
    }
}
