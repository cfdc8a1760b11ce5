/*
 * Drives one player's login as a chain of asynchronous steps. First an invite step loads or
 * creates the stored entry and, for an unlinked player, shows a QR map and waits for a guild
 * invite; then a ban check by identity or by guild member id; then, unless the player is banned, a
 * verify step that waits for a guild verification webhook. The steps pass results through instance
 * fields, chiefly guildMemberId, newlyLinked and authed, which later steps and callers read. The
 * state field moves through INIT, INVITE, VERIFY and COMPLETE, and startLoginProcess and takeOver
 * each require state INIT. Errors in the invite and verify steps are logged and swallowed, so the
 * chain still reaches COMPLETE.
 */
package com.garnotia.minecraft.auth.common.handler;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.map.IMapDisplay;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;
import com.garnotia.minecraft.auth.common.webhook.IWebHookService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class LoginHandler {
    private final IPlayer iplayer;
    private final UserIdentity identity;
    private final SharedConfiguration config;
    private final ILogger logger;
    private final IProfileService service;
    private final IPlayerStorage playerStorage;
    private final IWebHookService webhook;
    private final BanManager banManager;
    private final GSAuthEventManager eventManager;
    private final IMapDisplay mapDisplay;
    private final Consumer<IPlayer> sendDataToServer;
    private final IGSAuthRequiredCache requiredCache;
    private final PlaceholderService placeholderService;
    private final IOnboardingService onboardingService;
    /**
     * When true, the debug logs below are suppressed and the required-permission check is skipped,
     * so every unlinked player goes through the invite flow; it also turns off the rejoin verify
     * request in stepVerify.
     */
    private final boolean gslink;

    /**
     * Stays null until startLoginProcess or takeOver assigns it, and getFuture returns it as is.
     */
    private CompletableFuture<Void> future;

    private boolean authed = false;
    private boolean newlyLinked = false;
    private State state = State.INIT;
    /**
     * Stays empty until the stored entry or an accepted guild invite supplies an id; hasAccount
     * reports whether it is present, and that also picks the key for the ban lookup.
     */
    private Optional<String> guildMemberId = Optional.empty();
    /**
     * Completed when a wait ends or fails, so the message future returned by iplayer.send is
     * released; each new message sent replaces it.
     */
    private CompletableFuture<Void> loginMessageCompleter = new CompletableFuture<>();

    public LoginHandler(IPlayer iplayer, SharedConfiguration config, ILogger logger, IProfileService service, IPlayerStorage playerStorage, IWebHookService webhook, BanManager banManager, GSAuthEventManager eventManager, IMapDisplay mapDisplay, Consumer<IPlayer> sendDataToServer, IGSAuthRequiredCache requiredCache, PlaceholderService placeholderService, IOnboardingService onboardingService, boolean gslink) {
        this.iplayer = iplayer;
        this.identity = iplayer.identity();
        this.config = config;
        this.logger = logger;
        this.service = service;
        this.playerStorage = playerStorage;
        this.webhook = webhook;
        this.banManager = banManager;
        this.placeholderService = placeholderService;
        this.eventManager = eventManager;
        this.requiredCache = requiredCache;
        this.mapDisplay = mapDisplay;
        this.sendDataToServer = sendDataToServer;
        this.onboardingService = onboardingService;
        this.gslink = gslink;
    }

    private CompletableFuture<Void> stepInvite() {
        // Set before any asynchronous work starts, so a second startLoginProcess or takeOver call
        // sees a non-INIT state and throws at once.
        this.state = State.INVITE;
        return playerStorage.exists(this.identity).thenCompose(exists -> {
            if (!this.gslink) {
                if (!exists) {
                    this.logger.debug("Player " + iplayer.identity().playerName() + " has joined for the first time.");
                } else {
                    this.logger.debug("Player " + iplayer.identity().playerName() + " has joined, is a known player.");
                }
            }

            // getOrCreate supplies the entry that a successful invite later changes and writes
            // back with update.
            return playerStorage.getOrCreate(this.identity).thenCompose((entry) -> {
                this.guildMemberId = entry.getGuildMemberId();

                if (this.hasAccount()) {
                    if (!this.gslink) {
                        this.logger.debug("Player " + this.identity.playerName() + " has joined, has a GarnoTia account!");
                    }

                    return CompletableFuture.completedFuture(null);
                }

                // Outside gslink mode, an unlinked player without the required permission set
                // skips the invite, leaving guildMemberId empty and newlyLinked false.
                if (!this.gslink && !this.requiredCache.hasRequiredPermSet(this.iplayer.identity().playerUuid())) {
                    return CompletableFuture.completedFuture(null);
                }

                this.loginMessageCompleter =
                        this.iplayer.send(this.placeholderService.parse(this.config.getFirstJoinMessageCompound(), this.iplayer));

                return this.service.invite(this.identity.playerUuid()).thenCompose(qr -> {
                    // A null QR from invite ends the step with no account, so the ban check falls
                    // back to the player identity.
                    if (qr == null) {
                        this.loginMessageCompleter.complete(null);
                        this.logger.debug("Player " + this.identity.playerName() + " does not have a connected GarnoTia account!");

                        return CompletableFuture.completedFuture(null);
                    }

                    if (!this.gslink) {
                        this.logger.debug("Player " + this.identity.playerName() + " has joined, has a GarnoTia account!");
                    }

                    // The map stays shown until awaitGuildInvite completes, at most 15 minutes,
                    // and is hidden whether or not an invite arrived.
                    IMapDisplay.DisplayCompleter mapHider = this.mapDisplay.show(this.iplayer, qr);

                    return this.webhook.awaitGuildInvite(this.identity.playerUuid(), 15, TimeUnit.MINUTES).thenCompose((optInvite) -> {
                        mapHider.hide();
                        this.loginMessageCompleter.complete(null);
                        // The finished message future is swapped for a fresh, uncompleted one
                        // ready for the next message.
                        this.loginMessageCompleter = new CompletableFuture<>();
                        return optInvite.map(invite -> {
                            // This flag makes stepVerify treat the player as verified without
                            // sending a second request.
                            this.newlyLinked = true;
                            this.logger.debug("Player " + this.identity.playerName() + " has successfully linked their account to the server");

                            this.guildMemberId = Optional.of(invite.getGuildMemberId());
                            entry.setGuildMemberId(invite.getGuildMemberId());
                            entry.setAgeGroupLabel(invite.getAgeGroupLabel());
                            entry.setAgeGroupConfidence(invite.getAgeGroupConfidence());
                            // The entry gets the new member id and age-group data, and the step
                            // completes only when that write does.
                            return this.playerStorage.update(entry);
                        }).orElseGet(() -> {
                            this.logger.debug("Player " + this.identity.playerName() + " has failed to link their account to the server");

                            return CompletableFuture.completedFuture(null);
                        });
                    });
                });
            });
        }).exceptionally((t) -> {
            // Catches a failure from any stage above, logs it and returns normally, so
            // startLoginProcess0 still goes on to the ban check.
            try {
                this.loginMessageCompleter.complete(null);
            } catch (Exception ignore) {
            }

            this.logger.error("Error while handling invite for player " + this.iplayer.identity().playerName() + "!");
            t.printStackTrace();
            return null;
        });
    }

    /**
     * Looks up the ban by identity when the player is unlinked and by guild member id when linked.
     * Banned players are kicked and the result is true; others trigger sendDataToServer.
     */
    private CompletableFuture<Boolean> stepAfterInvite() {
        CompletableFuture<Boolean> bannedFuture;
        if (!this.hasAccount()) {
            bannedFuture = this.banManager.isUserBanned(this.identity);
        } else {
            // hasAccount was just checked, so the Optional holds a value here.
            bannedFuture = this.banManager.isUserBanned(this.guildMemberId.get());
        }

        return bannedFuture.thenCompose(banned -> {
            if (banned) {
                this.iplayer.kick(Component.text("You are banned!").color(NamedTextColor.RED));
                return CompletableFuture.completedFuture(true);
            }

            // Reached only for players who are not banned; handleVerifyResponse calls
            // sendDataToServer again once a verify result is handled.
            this.sendDataToServer.accept(this.iplayer);

            return CompletableFuture.completedFuture(false);
        });
    }

    private CompletableFuture<Void> stepVerify() {
        this.state = State.VERIFY;
        // A player linked during this same login counts as verified, and no verify request is
        // sent.
        if (this.newlyLinked) {
            return this.handleVerifyResponse(true);
        }

        // Verification runs only for already linked players outside gslink mode; in every other
        // case the step ends with authed still false and no event fired.
        if (!this.gslink && this.hasAccount()) {
            this.loginMessageCompleter =
                    this.iplayer.send(this.placeholderService.parse(this.config.getRejoinMessageCompound(), this.iplayer));

            return this.service.verify(this.guildMemberId.get()).thenCompose(verificationId -> {
                // A null id from verify ends the step without calling handleVerifyResponse, so
                // neither listener event fires.
                if (verificationId == null) {
                    this.loginMessageCompleter.complete(null);
                    return CompletableFuture.completedFuture(null);
                }

                return this.webhook.awaitGuildVerify(this.guildMemberId.get(), 5L, TimeUnit.MINUTES)
                        .thenCompose((optVerify) -> {
                            this.loginMessageCompleter.complete(null);

                            // An empty result, for example no webhook within 5 minutes, counts as
                            // not verified.
                            return this.handleVerifyResponse(optVerify.map(GuildVerify::isVerified).orElse(false));
                        });
            }).exceptionally((t) -> {
                // As in stepInvite, the error is logged and swallowed; this also covers failures
                // thrown from handleVerifyResponse.
                try {
                    this.loginMessageCompleter.complete(null);
                } catch (Exception ignore) {
                }

                this.logger.error("Error while handling verify for player " + this.iplayer.identity().playerName() + "!");
                t.printStackTrace();
                return null;
            });
        }

        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> handleVerifyResponse(boolean verified) {
        if (verified) {
            this.logger.debug("Player " + this.identity.playerName() + " has successfully authenticated with GarnoTia account");
            this.authed = true;
            // The listener's second argument is passed as null.
            this.eventManager.fire(listener -> listener.onUserAuthenticated(this.identity, null));
            // Send success message when user is verified
            if (this.iplayer.hasPermission("gsauth.message.success")) {
                this.iplayer.send(this.placeholderService.parse(this.config.getSuccessMessageCompound(), this.iplayer));
            }
        } else {
            this.logger.debug("Player " + this.identity.playerName() + " failed to authenticate with GarnoTia account");
            this.eventManager.fire(listener -> listener.onUserUnauthenticated(this.identity));
        }

        // Runs for both outcomes: the onboarding entry is removed and server data is sent again.
        this.onboardingService.remove(this.iplayer);
        this.sendDataToServer.accept(this.iplayer);

        return CompletableFuture.completedFuture(null);
    }

    public void startLoginProcess() {
        if (this.state != State.INIT) {
            throw new IllegalStateException("LoginHandler already started!");
        }

        // Stores the chain for getFuture and returns before any step finishes.
        this.future = this.startLoginProcess0();
    }

    public CompletableFuture<Void> startLoginProcess0() {
        // The invite step must come first: it sets guildMemberId, which the ban check and verify
        // step depend on. A ban found by the check ends the login before the verify step.
        return this.stepInvite()
                .thenCompose((vd) -> this.stepAfterInvite())
                .thenCompose((banned) -> banned ? CompletableFuture.<Void>completedFuture(null) : this.stepVerify())
                .thenRun(() -> this.state = State.COMPLETE);
    }

    // Reuses the result of a completed, authenticated handler; otherwise starts a fresh login
    public CompletableFuture<Void> takeOver(LoginHandler other) {
        if (this.state != State.INIT) {
            throw new IllegalStateException("LoginHandler already started!");
        }

        // Only a handler that finished and authenticated is reused; for example, one still in
        // VERIFY, or one that completed with authed false, leads to a full new login.
        if (other.state == State.COMPLETE && other.isAuthed()) {
            // newlyLinked is not copied, so it stays false on this handler.
            this.guildMemberId = other.guildMemberId;
            this.authed = true;
            this.state = State.COMPLETE;
            this.future = CompletableFuture.completedFuture(null);
        } else {
            this.future = this.startLoginProcess0();
        }

        return this.future;
    }

    public CompletableFuture<Void> getFuture() {
        return this.future;
    }

    public boolean hasAccount() {
        return this.guildMemberId.isPresent();
    }

    public boolean isAuthed() {
        return this.authed;
    }

    public boolean isNewlyLinked() {
        return this.newlyLinked;
    }

    public State getState() {
        return this.state;
    }

    /**
     * INVITE is set when the invite step starts and VERIFY only after the ban check passes, so a
     * banned player goes from INVITE straight to COMPLETE.
     */
    public enum State {
        INIT,
        INVITE,
        VERIFY,
        COMPLETE
    }
}
