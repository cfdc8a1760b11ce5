/*
 * Runs one player's login as three asynchronous steps chained in startLoginProcess0. The invite
 * step checks bans, loads or creates the stored entry and, for unlinked players, shows a QR map
 * and waits up to 15 minutes for a guild invite. A ban check follows, by guild member id once the
 * player is linked. The verify step then waits up to 5 minutes for a guild verification. The
 * mutable fields guildMemberId, newlyLinked, authed and state carry results from one step to the
 * next, and takeOver lets a new handler reuse a finished, authenticated one.
 */
package com.garnotia.minecraft.auth.common.handler;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.map.IMapDisplay;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;
import com.garnotia.minecraft.auth.common.util.Format;
import com.garnotia.minecraft.auth.common.webhook.IWebHookService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class LoginHandler {
    private final IPlayer iplayer;
    private final UserIdentity identity;
    private final SharedConfiguration config;
    private final MessageConfiguration messages;
    private final LanguageConfiguration lang;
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
     * When true, the invite is shown without the required-permission check, the verify request is
     * skipped, and the join debug logs in stepInvite are suppressed.
     */
    private final boolean gslink;

    /**
     * Null until startLoginProcess or takeOver assigns it, so getFuture returns null before either
     * call.
     */
    private CompletableFuture<Void> future;

    private boolean authed = false;
    /**
     * Set only when a guild invite arrives during this handler's invite step; stepVerify then
     * treats the player as verified without sending a verify request.
     */
    private boolean newlyLinked = false;
    private State state = State.INIT;
    /**
     * Empty means the player is not linked; it is filled from the stored entry or from a received
     * invite in stepInvite.
     */
    private Optional<String> guildMemberId = Optional.empty();
    /**
     * Holds the future returned by the current player message; it is completed when the invite or
     * verify wait ends, and replaced whenever a new message is sent.
     */
    private CompletableFuture<Void> loginMessageCompleter = new CompletableFuture<>();

    public LoginHandler(IPlayer iplayer, SharedConfiguration config, MessageConfiguration messages, LanguageConfiguration lang, ILogger logger, IProfileService service, IPlayerStorage playerStorage, IWebHookService webhook, BanManager banManager, GSAuthEventManager eventManager, IMapDisplay mapDisplay, Consumer<IPlayer> sendDataToServer, IGSAuthRequiredCache  requiredCache, PlaceholderService placeholderService, IOnboardingService onboardingService, boolean gslink) {
        this.iplayer = iplayer;
        this.identity = iplayer.identity();
        this.config = config;
        this.messages = messages;
        this.lang = lang;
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

    /**
     * Sets state to INVITE and resolves once the player is kicked for a ban, is found already
     * linked, is skipped, or the invite wait ends. Failures after the ban lookup are logged and
     * turned into a normal completion.
     */
    private CompletableFuture<Void> stepInvite() {
        state = State.INVITE;

        return banManager.getSignificantActiveBan(identity).thenCompose(ban -> {
            // A ban on the identity kicks the player, yet the returned future completes normally,
            // so startLoginProcess0 still runs stepAfterInvite.
            if (ban.isPresent()) {
                iplayer.kick(Format.formatBanMessage(messages, iplayer, ban.get()));
                return CompletableFuture.completedFuture(null);
            }
            return playerStorage.exists(identity).thenCompose(e -> {
                if (!gslink){
                if (!e)
                    logger.debug(lang.getLogPlayerJoinedFirstTime().replace("{player}", iplayer.identity().playerName()));
                else
                    logger.debug("Player " + iplayer.identity().playerName() + " has joined, is a known player.");
                }

                return playerStorage.getOrCreate(identity).thenCompose(entry -> {
                    // Copying the stored member id here lets hasAccount below and the later steps
                    // see an existing link.
                    this.guildMemberId = entry.getGuildMemberId();

                    if (hasAccount()) {
                        if (!gslink)
                        logger.debug(lang.getLogPlayerJoinedHasGarnotia().replace("{player}", identity.playerName()));
                        return CompletableFuture.completedFuture(null);
                    }
                    // Without gslink, players missing from the required-permission cache get no
                    // invite; e.g. gslink false and hasRequiredPermSet false return here with
                    // guildMemberId still empty.
                    if (!gslink && !requiredCache.hasRequiredPermSet(iplayer.identity().playerUuid())) {
                        return CompletableFuture.completedFuture(null);
                    }
                    loginMessageCompleter = iplayer.send(placeholderService.parse(messages.getFirstJoinMessageCompound(), iplayer));

                    return service.invite(identity.playerUuid()).thenCompose(qr -> {
                        // A null QR result means no invite was issued, so the first-join message
                        // future is completed and the step ends without linking.
                        if (qr == null) {
                            loginMessageCompleter.complete(null);
                            logger.debug(lang.getLogPlayerJoinedDoesNotHaveGarnotia().replace("{player}", identity.playerName()));
                            return CompletableFuture.completedFuture(null);
                        }
                        if (!gslink)
                        logger.debug(lang.getLogPlayerJoinedHasGarnotia().replace("{player}", identity.playerName()));

                        // The map stays on screen only while the invite wait is pending and is
                        // hidden as soon as it resolves, whether an invite arrived or not.
                        IMapDisplay.DisplayCompleter mapHider = mapDisplay.show(iplayer, qr);
                        return webhook.awaitGuildInvite(identity.playerUuid(), 15, TimeUnit.MINUTES).thenCompose(optInvite -> {
                            mapHider.hide();
                            loginMessageCompleter.complete(null);
                            // The finished future is swapped for a new one, so the error handler
                            // below completes this new future rather than the old one.
                            loginMessageCompleter = new CompletableFuture<>();
                            return optInvite.map(invite -> {
                                newlyLinked = true;

                                logger.debug(lang.getLogPlayerLinkSuccessful().replace("{player}", identity.playerName()));

                                // Both the in-memory id and the stored entry get the new member
                                // id, so stepAfterInvite checks bans by member id and
                                // playerStorage.update persists the link.
                                guildMemberId = Optional.of(invite.getGuildMemberId());
                                entry.setGuildMemberId(invite.getGuildMemberId());
                                entry.setAgeGroupLabel(invite.getAgeGroupLabel());
                                entry.setAgeGroupConfidence(invite.getAgeGroupConfidence());
                                return playerStorage.update(entry);
                            }).orElseGet(() -> {
                                logger.debug(lang.getLogPlayerLinkFailed().replace("{player}", identity.playerName()));
                                return CompletableFuture.completedFuture(null);
                            });
                        });
                    });
                });
            }).exceptionally(t -> {
                // Attached to the storage chain, so errors from storage, invite or webhook calls
                // end here while the ban lookup above stays outside it; returning null lets the
                // login continue to stepAfterInvite.
                try {
                    loginMessageCompleter.complete(null);
                } catch (Exception ignored) {
                }
                logger.error(lang.getLogPlayerLinkError().replace("{player}", iplayer.identity().playerName()));
                t.printStackTrace();
                return null;
            });
        });
    }

    /**
     * Looks up the ban by identity when the player is unlinked and by guild member id when linked.
     * Banned players are kicked and the result is true; others trigger sendDataToServer.
     */
    private CompletableFuture<Boolean> stepAfterInvite() {
        CompletableFuture<Optional<Ban>> bannedFuture;

        // guildMemberId was set in stepInvite, so a player linked there or earlier is checked by
        // member id; e.g. a stored id means the identity ban is not rechecked here.
        if (!hasAccount()) bannedFuture = banManager.getSignificantActiveBan(identity);
        else bannedFuture = banManager.getSignificantActiveBan(guildMemberId.get());

        return bannedFuture.thenCompose(ban -> {
            if (ban.isPresent()) {
                iplayer.kick(Format.formatBanMessage(messages, iplayer, ban.get()));
                return CompletableFuture.completedFuture(true);
            }
            // Unbanned players get their data sent here, before stepVerify, and
            // handleVerifyResponse sends it again once the auth outcome is set.
            sendDataToServer.accept(iplayer);
            return CompletableFuture.completedFuture(false);
        });
    }

    /**
     * Sets state to VERIFY and picks how authentication resolves: newly linked players pass at
     * once, linked players without gslink go through a verify request, and everyone else completes
     * with authed left false.
     */
    private CompletableFuture<Void> stepVerify() {
        state = State.VERIFY;
        if (newlyLinked) {
            return handleVerifyResponse(true);
        }

        if (!gslink && hasAccount()) {
            // This rejoin message future is completed as soon as the verify request yields no id
            // or the verify wait resolves.
            loginMessageCompleter = iplayer.send(placeholderService.parse(messages.getRejoinMessageCompound(), iplayer));

            return service.verify(guildMemberId.get()).thenCompose(verificationId -> {
                // A null verification id ends the step without calling handleVerifyResponse, so no
                // event fires and authed stays false.
                if (verificationId == null) {
                    loginMessageCompleter.complete(null);
                    return CompletableFuture.completedFuture(null);
                }

                return webhook.awaitGuildVerify(guildMemberId.get(), 5, TimeUnit.MINUTES).thenCompose(optVerify -> {
                    loginMessageCompleter.complete(null);
                    // An empty result counts as unverified, e.g. Optional.empty() maps to false
                    // and fires onUserUnauthenticated.
                    return handleVerifyResponse(optVerify.map(GuildVerify::isVerified).orElse(false));
                });
            }).exceptionally(t -> {
                // Errors from the verify request or wait are logged and swallowed, so the chain
                // still reaches COMPLETE with authed false.
                try {
                    loginMessageCompleter.complete(null);
                } catch (Exception ignored) {
                }
                logger.error(lang.getLogPlayerAuthError().replace("{player}", iplayer.identity().playerName()));
                t.printStackTrace();
                return null;
            });
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Records the verification outcome: success sets authed and fires onUserAuthenticated, failure
     * fires onUserUnauthenticated. In both cases the player is removed from onboarding and
     * sendDataToServer is called again.
     */
    private CompletableFuture<Void> handleVerifyResponse(boolean verified) {
        if (verified) {
            logger.debug(lang.getLogPlayerAuthSuccessful().replace("{player}", identity.playerName()));

            authed = true;

            eventManager.fire(listener -> listener.onUserAuthenticated(identity, null));

            if (iplayer.hasPermission("gsauth.message.success")) {
                iplayer.send(placeholderService.parse(messages.getSuccessMessageCompound(), iplayer));
            }

            // Verified means linked, so the member id is known; log-user-logins sends the login to the API.
            if (config.isLogUserLogins()) {
                service.logUserLogin(guildMemberId.get(), identity);
            }
        } else {
            logger.debug(lang.getLogPlayerAuthFailed().replace("{player}", identity.playerName()));

            eventManager.fire(listener -> listener.onUserUnauthenticated(identity));
        }

        onboardingService.remove(iplayer);
        sendDataToServer.accept(iplayer);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The INIT guard holds because stepInvite sets state to INVITE synchronously before returning,
     * so a second call throws.
     */
    public void startLoginProcess() {
        if (state != State.INIT) throw new IllegalStateException("LoginHandler already started!");
        this.future = startLoginProcess0();
    }

    public CompletableFuture<Void> startLoginProcess0() {
        // The invite step must come first: it sets guildMemberId, which the ban check and verify
        // step depend on. A ban found by the check ends the login before the verify step.
        return stepInvite()
                .thenCompose(vd -> stepAfterInvite())
                .thenCompose(banned -> banned ? CompletableFuture.<Void>completedFuture(null) : stepVerify())
                .thenRun(() -> {
                    // Reached even after a ban kick or a logged error in the invite or verify
                    // steps, so COMPLETE alone does not mean authenticated; isAuthed tells that.
                    state = State.COMPLETE;
                });
    }

    /**
     * Reuses a finished, authenticated handler by copying its member id and auth flag without any
     * network calls; otherwise this handler runs the full login. newlyLinked is not copied, so on
     * the reuse path it stays false.
     */
    public CompletableFuture<Void> takeOver(LoginHandler other) {
        if (state != State.INIT) throw new IllegalStateException("LoginHandler already started!");

        // E.g. another handler in COMPLETE with authed false, or one still in VERIFY, leads to a
        // fresh login.
        if (other.state == State.COMPLETE && other.isAuthed()) {
            this.guildMemberId = other.guildMemberId;
            this.authed = true;
            this.state = State.COMPLETE;
            this.future = CompletableFuture.completedFuture(null);
        } else {
            this.future = startLoginProcess0();
        }
        return future;
    }

    public CompletableFuture<Void> getFuture() {
        return future;
    }

    public boolean hasAccount() {
        return guildMemberId.isPresent();
    }

    public boolean isAuthed() {
        return authed;
    }

    public boolean isNewlyLinked() {
        return newlyLinked;
    }

    public State getState() {
        return state;
    }

    /**
     * The state moves INIT, INVITE, VERIFY, COMPLETE; a ban found in stepAfterInvite skips
     * stepVerify, so the state goes from INVITE straight to COMPLETE.
     */
    public enum State {
        INIT,
        INVITE,
        VERIFY,
        COMPLETE
    }
}
