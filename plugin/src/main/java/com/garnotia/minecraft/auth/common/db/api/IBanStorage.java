package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous ban store: every call except shutdown returns a future. BanCache wraps another
 * implementation of this interface.
 */
public interface IBanStorage {

    CompletableFuture<Void> add(Ban ban);

    CompletableFuture<Void> update(Ban ban);

    /**
     * Marks the ban submitted only while its row is as active as the ban given, so an unban made
     * meanwhile stays to be submitted.
     */
    CompletableFuture<Void> markSubmitted(Ban ban);

    /**
     * BanCache accepts a null guildMemberId here.
     */
    CompletableFuture<Void> unbanUser(String guildMemberId, UserIdentity identity);

    /**
     * Deactivates the IP bans on the host address.
     */
    CompletableFuture<Void> unbanHostAddress(String hostAddress);

    CompletableFuture<List<Ban>> getBans(String guildMemberId);

    /**
     * The IP bans on the host address.
     */
    CompletableFuture<List<Ban>> getIpBans(String hostAddress);

    CompletableFuture<List<Ban>> getBans(UserIdentity identity);

    CompletableFuture<List<Ban>> getUnsubmittedBans();

    void shutdown();

}
