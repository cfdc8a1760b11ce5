/*
 * Keeps destroyable references grouped by user identity in a concurrent map of concurrent sets,
 * and destroys them when they are removed one at a time, per user, or all at once.
 */
package com.garnotia.minecraft.auth.common.ephemeral;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EphemeralUserReferenceManager {
    private final Map<UserIdentity, Set<EphemeralUserReference>> references = new ConcurrentHashMap<>();

    public void add(UserIdentity identity, EphemeralUserReference reference) {
        references.computeIfAbsent(identity, ignore -> ConcurrentHashMap.newKeySet())
                .add(reference);
    }

    public void remove(UserIdentity identity, EphemeralUserReference reference) {
        Set<EphemeralUserReference> refs = references.get(identity);
        if (refs != null) {
            refs.remove(reference);
            // destroy runs whenever the identity has a set, whether or not the reference was in
            // it.
            reference.destroy();
        }
    }

    public void clear(UserIdentity identity) {
        Set<EphemeralUserReference> set = references.remove(identity);
        if (set != null)
            set.forEach(EphemeralUserReference::destroy);
    }

    public void clearAll() {
        // Each pass clears a snapshot of the keys, and the loop repeats until the map is empty, so
        // identities added during a pass are cleared in a later pass.
        while (!references.isEmpty())
            new HashSet<>(references.keySet())
                    .forEach(this::clear);
    }
}
