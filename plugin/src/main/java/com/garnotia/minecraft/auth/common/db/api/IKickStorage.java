package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.Kick;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous storage for kicks, looked up either by guild member id or by player identity.
 */
public interface IKickStorage {

    /**
     * Add a Kick to the database.
     * @param kick a Kick object to add
     * @return a CompletableFuture object representing it asynchronously.
     */
    CompletableFuture<Void> add(Kick kick);

    /**
     * Get all kicks for a given user.
     * @param guildMemberId the guild member id of the user
     * @return a CompletableFuture containing a list of Kick objects.
     */
    CompletableFuture<List<Kick>> getKicks(String guildMemberId);

    /**
     * Get all kicks for a given user.
     * @param identity the user's identity
     * @return a CompletableFuture containing a list of Kick objects.
     */
    CompletableFuture<List<Kick>> getKicks(UserIdentity identity);

    /**
     * Get all kicks that have not been submitted yet.
     * @return a CompletableFuture containing a list of unsubmitted Kick objects.
     */
    CompletableFuture<List<Kick>> getUnsubmittedKicks();

    /**
     * Ends the storage synchronously; no future is returned to wait on.
     */
    void shutdown();

}
