/*
 * Holds pending invite awaits keyed by player UUID and verify awaits keyed by guild member id. The
 * await methods register a request and return its future. A subclass hands each received body to
 * dispatch, which removes the matching request and completes it. One scheduled thread runs
 * cleanup, which ends overdue requests empty. Each map is guarded by synchronizing on that map.
 */
package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildInvite;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;
import com.garnotia.minecraft.auth.common.webhook.model.Event;
import com.garnotia.minecraft.auth.common.webhook.model.RequestInvite;
import com.garnotia.minecraft.auth.common.webhook.model.RequestVerify;
import com.garnotia.minecraft.auth.common.webhook.model.ResponseInvite;
import com.garnotia.minecraft.auth.common.webhook.model.ResponseVerify;
import com.garnotia.minecraft.auth.common.webhook.serial.WebhookSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The awaited invites and verifications of a webhook service: a received webhook goes to dispatch,
 * which completes the matching await; awaits past their timeout end empty.
 */
public abstract class WebHookServiceBase implements IWebHookService {

    protected final ILogger logger;

    /**
     * Plain HashMaps, so every access synchronizes on the map it touches. There is one request per
     * key: a later await for the same key replaces the earlier entry.
     */
    private final Map<UUID, RequestInvite> reqInvite = new HashMap<>();
    private final Map<String, RequestVerify> reqVerify = new HashMap<>();

    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    protected WebHookServiceBase(ILogger logger) {
        this.logger = logger;
        // The initial delay is zero, so cleanup first runs at once, and each later run starts 60
        // seconds after the previous one ends. An await can therefore outlive its timeout by up to
        // about a minute.
        executor.scheduleWithFixedDelay(this::cleanup, 0, 60, TimeUnit.SECONDS);
    }

    @Override
    public CompletableFuture<Optional<GuildInvite>> awaitGuildInvite(UUID playerUuid, int timeout, TimeUnit unit) {
        // The deadline is absolute epoch millis: a 5-minute timeout requested at time 1,000,000
        // gives 1,300,000.
        RequestInvite req = new RequestInvite(playerUuid, System.currentTimeMillis() + unit.toMillis(timeout), new CompletableFuture<>());
        synchronized (reqInvite) {
            reqInvite.put(playerUuid, req);
        }
        return req.getFuture();
    }

    @Override
    public CompletableFuture<Optional<GuildVerify>> awaitGuildVerify(String guildMemberId, long timeout, TimeUnit unit) {
        RequestVerify req = new RequestVerify(guildMemberId, System.currentTimeMillis() + unit.toMillis(timeout), new CompletableFuture<>());
        synchronized (reqVerify) {
            reqVerify.put(guildMemberId, req);
        }
        return req.getFuture();
    }

    @Override
    public void shutdown() {
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Throwable e) {
            // ignore
        }
    }

    private void cleanup() {
        synchronized (reqInvite) {
            final long now = System.currentTimeMillis();
            // The keys are copied first, because removing entries while iterating the map's own
            // key set would throw ConcurrentModificationException.
            new ArrayList<>(reqInvite.keySet()).forEach(key -> {
                RequestInvite req = reqInvite.get(key);
                // The test is strictly earlier than now, so a request whose deadline equals now
                // survives until the next run.
                if(req.getTimeoutAt() < now) {
                    req.getFuture().complete(Optional.empty());
                    // Removal happens under the same lock dispatch uses to remove, so each request
                    // is completed by only one of the two.
                    reqInvite.remove(key);
                }
            });
        }

        synchronized (reqVerify) {
            final long now = System.currentTimeMillis();
            new ArrayList<>(reqVerify.keySet()).forEach(key -> {
                RequestVerify req = reqVerify.get(key);
                if(req.getTimeoutAt() < now) {
                    req.getFuture().complete(Optional.empty());
                    reqVerify.remove(key);
                }
            });
        }
    }

    /**
     * Completes the await a guildInvite or playerVerification webhook answers; other events are
     * ignored.
     */
    protected void dispatch(String content) {
        // The body is parsed once as Event only to read its name, which is matched ignoring case,
        // then parsed again as the type that name selects.
        Event event = WebhookSerializer.GSON.fromJson(content, Event.class);

        if(event.getEvent().equalsIgnoreCase("guildInvite")) {
            ResponseInvite resp = WebhookSerializer.GSON.fromJson(content, ResponseInvite.class);
            UUID playerUuid = resp.getPayload().getInternalId();

            Optional<RequestInvite> req;
            synchronized (reqInvite) {
                // The request is removed under the lock and completed outside it. A webhook with
                // no waiting request, or one that cleanup already ended, completes nothing.
                req = Optional.ofNullable(reqInvite.remove(playerUuid));
            }
            GuildInvite guildInvite = new GuildInvite(resp.getPayload().getCode(), resp.getPayload().getGuildMemberId(), resp.getPayload().getInternalId(), resp.getAgeGroup().getLabel(), resp.getAgeGroup().getConfidence());
            req.ifPresent(r -> r.getFuture().complete(Optional.of(guildInvite)));
        } else if (event.getEvent().equalsIgnoreCase("playerVerification")) {
            ResponseVerify resp = WebhookSerializer.GSON.fromJson(content, ResponseVerify.class);

            String guildMemberId = resp.getPayload().getGuildMemberId();

            Optional<RequestVerify> req;
            synchronized (reqVerify) {
                req = Optional.ofNullable(reqVerify.remove(guildMemberId));
            }
            // The parsed payload is already a GuildVerify, so that same object completes the
            // future.
            req.ifPresent(r -> r.getFuture().complete(Optional.of(resp.getPayload())));
        }
    }
}
