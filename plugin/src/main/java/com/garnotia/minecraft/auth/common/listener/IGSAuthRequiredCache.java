/*
 * Per-UUID flag store recording whether a player holds a required permission set.
 */
package com.garnotia.minecraft.auth.common.listener;

import java.util.UUID;

public interface IGSAuthRequiredCache
{
    void setHasRequiredPermSet(final UUID uuid, final boolean isRequiredPermSet);
    
    boolean hasRequiredPermSet(final UUID uuid);
}
