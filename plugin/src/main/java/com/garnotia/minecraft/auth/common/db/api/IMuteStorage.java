/*
 * Contract for recording mutes and reading them asynchronously by guild member id or player
 * identity; every call but shutdown returns a CompletableFuture, and MuteCache layers a cache over
 * it.
 */
package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.MuteEntry;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IMuteStorage {

    CompletableFuture<Void> add(MuteEntry mute);

    CompletableFuture<Void> unmuteUser(String guildMemberId, UserIdentity identity);

    CompletableFuture<List<MuteEntry>> getMutes(String guildMemberId);

    CompletableFuture<List<MuteEntry>> getMutes(UserIdentity identity);

    void shutdown();

}
