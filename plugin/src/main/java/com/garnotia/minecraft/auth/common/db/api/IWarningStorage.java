/*
 * Contract for keeping warnings: add and update them, lift a user's warnings by guild member id
 * and identity, read them by either key, and list unsubmitted ones. All calls except shutdown
 * return a CompletableFuture.
 */
package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.Warning;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IWarningStorage {

    CompletableFuture<Void> add(Warning warning);

    CompletableFuture<Void> update(Warning warning);

    CompletableFuture<Void> unwarnUser(String guildMemberId, UserIdentity identity);

    CompletableFuture<List<Warning>> getWarnings(String guildMemberId);

    CompletableFuture<List<Warning>> getWarnings(UserIdentity identity);

    CompletableFuture<List<Warning>> getUnsubmittedWarnings();

    void shutdown();

}
