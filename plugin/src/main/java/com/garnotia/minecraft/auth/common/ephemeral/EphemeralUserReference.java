/*
 * A per-user handle that the reference manager tears down through destroy.
 */
package com.garnotia.minecraft.auth.common.ephemeral;

public interface EphemeralUserReference {
    void destroy();
}
