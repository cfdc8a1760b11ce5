/*
 * Shared core of the platform listeners: platform code forwards login, plugin message, server
 * connect and disconnect events here, and subclasses supply how player data and the disabled state
 * reach a backend. A login passes onLoginEarly, which only enforces bans while checks are off and
 * otherwise evicts an older session under the same UUID, then onLogin, which decides whether a
 * login process starts and whether onboarding applies. Work queued through
 * executeAfterServerConnect waits per UUID until the next server connect and is dropped on
 * disconnect.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.util.Format;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class GSAuthListenerStandalone
{
    protected final IServer server;
    protected final GSAuthPlugin core;
    protected final SharedConfiguration config;
    protected final MessageConfiguration messages;
    protected final LanguageConfiguration lang;
    protected final BackendServerCommunicator communicator;
    protected final IProfileService service;
    protected final IPlayerStorage playerStorage;
    protected final ILogger logger;
    protected final BanManager banManager;
    protected final EventFactory eventFactory;
    protected final ILoginHandlerFactory loginHandlerFactory;
    protected final PlaceholderService placeholderService;
    protected final String pluginChannel;
    protected final IOnboardingService onboardingService;
    /**
     * When true, onLoginEarly only enforces bans and remindPlayersToVerify does nothing.
     */
    protected boolean disableChecks;
    /**
     * Runnables queued per player UUID in insertion order; every access synchronizes on the map
     * itself.
     */
    private final Map<UUID, List<Runnable>> postServerConnectExecutables;
    
    public GSAuthListenerStandalone(final IServer server, final GSAuthPlugin core, final SharedConfiguration config, final MessageConfiguration messages, final LanguageConfiguration lang, final BackendServerCommunicator communicator, final IProfileService service, final IPlayerStorage playerStorage, final ILogger logger, final BanManager banManager, final EventFactory eventFactory, final ILoginHandlerFactory loginHandlerFactory, final String pluginChannel, final PlaceholderService placeholderService, final IOnboardingService onboardingService) {
        this.disableChecks = false;
        this.postServerConnectExecutables = new HashMap<UUID, List<Runnable>>();
        this.server = server;
        this.core = core;
        this.config = config;
        this.messages = messages;
        this.lang = lang;
        this.communicator = communicator;
        this.service = service;
        this.playerStorage = playerStorage;
        this.logger = logger;
        this.banManager = banManager;
        this.eventFactory = eventFactory;
        this.loginHandlerFactory = loginHandlerFactory;
        this.pluginChannel = pluginChannel;
        this.placeholderService = placeholderService;
        this.onboardingService = onboardingService;
    }
    
    /**
     * With checks disabled only bans are enforced: join blocks until the ban lookup finishes, and
     * a found ban goes to the canceller as a formatted message, with a null player if the event
     * has none.
     */
    public void onLoginEarly(final UserIdentity identity, @NonNull final Optional<IPlayer> eventPlayer, final Consumer<Component> loginBanCanceller) {
        if (this.disableChecks) {
            final Optional<Ban> b = this.banManager.getSignificantActiveBan(identity).join();
            if (b.isPresent()) {
                loginBanCanceller.accept(Format.formatBanMessage(this.messages, eventPlayer.orElse(null), b.get()));
            }
            return;
        }
        // An online player with the same UUID is evicted from the profile service unless it is
        // this event's player; with no event player any such player is evicted.
        final Optional<IPlayer> existing = this.server.getPlayer(identity.playerUuid());
        if (eventPlayer.isPresent()) {
            if (existing.isPresent() && !existing.get().same(eventPlayer.get())) {
                this.service.evict(existing.get().identity());
            }
        }
        else if (existing.isPresent()) {
            this.service.evict(existing.get().identity());
        }
    }
    
    /**
     * A player linked to a guild member starts the normal login; an unlinked one is onboarded
     * (handler flag true) only if onboarding is forced or the required cache flags them, otherwise
     * no login process starts.
     */
    public void onLogin(final IPlayer iplayer) {
        final UserIdentity identity = iplayer.identity();
        if (!this.onboardingService.isEnabled()) {
            this.service.startLoginProcess(identity, this.loginHandlerFactory.getInstance(iplayer, false));
            return;
        }
        // Linked means a stored entry exists and carries a guild member id, so a missing entry
        // counts as unlinked.
        this.playerStorage.get(identity).thenApply(entryOpt -> entryOpt.flatMap(PlayerEntry::getGuildMemberId).isPresent()).thenAccept(linked -> {
            if (linked) {
                this.service.startLoginProcess(identity, this.loginHandlerFactory.getInstance(iplayer, false));
            }
            else if (this.config.forceOnboardAllPlayers() || this.core.getRequiredCache().hasRequiredPermSet(iplayer.identity().playerUuid())) {
                this.onboardingService.add(iplayer);
                this.service.startLoginProcess(identity, this.loginHandlerFactory.getInstance(iplayer, true));
            }
        });
    }
    
    /**
     * Only messages on the plugin's own channel, matched case-insensitively, are cancelled.
     */
    public void onPluginMessage(final String channel, final byte[] content, final boolean fromServer, final Runnable canceller) {
        if (!channel.equalsIgnoreCase(this.pluginChannel)) {
            return;
        }
        canceller.run();
        if (fromServer) {
            canceller.run();
        }
    }
    
    public void onPostServerConnect(final IPlayer player) {
        // The list is removed before it runs, so each task runs at most once, in queue order,
        // under the lock; a task queueing more work for this UUID starts a fresh list for the next
        // connect.
        synchronized (this.postServerConnectExecutables) {
            Optional.ofNullable(this.postServerConnectExecutables.remove(player.identity().playerUuid())).ifPresent(e -> e.forEach(Runnable::run));
        }
        // Data and the disabled state are sent only after queued work has run.
        this.sendDataToServer(player);
        this.sendDisabled(player);
    }
    
    public void onDisconnect(final UserIdentity identity) {
        this.core.playerLeave(identity);
        // With a save timer of zero the identity is evicted from the profile service right away.
        if (this.config.getAuthenticationSaveTimer() == 0) {
            this.service.evict(identity);
        }
        // Dropping pending tasks keeps them from running on a later connect of the same UUID.
        synchronized (this.postServerConnectExecutables) {
            this.postServerConnectExecutables.remove(identity.playerUuid());
        }
    }
    
    protected abstract void sendDataToServer(final IPlayer player);
    
    protected abstract void sendDisabled(final IPlayer player);
    
    public void executeAfterServerConnect(final UUID uuid, final Runnable r) {
        synchronized (this.postServerConnectExecutables) {
            this.postServerConnectExecutables.computeIfAbsent(uuid, i -> new LinkedList<>()).add(r);
        }
    }
    
    public void recheckUnauthedPlayers() {
    }
    
    public void remindPlayersToVerify() {
        if (this.disableChecks) {
            return;
        }
        // Each online player lacking login confirmation fires a reminder event, gets the reminder
        // text only with gsauth.message.reminder, and is debug-logged with {player} replaced
        // unless reminder logging is hidden.
        this.server.getPlayers().stream().filter(p -> !this.service.getLoginConfirmation(p.identity())).forEach(p -> {
            this.eventFactory.loginRemind(p, p.identity().playerUuid());
            if (p.hasPermission("gsauth.message.reminder")) {
                p.send(this.placeholderService.parse(this.messages.getReminderMessageCompound(), p));
            }
            if (!this.config.getVerboseLoggingHideReminders()) {
                this.logger.debug(this.lang.getLogPlayerStillNotAuthed().replace("{player}", p.identity().playerName()));
            }
        });
    }
    
    public void disableChecks() {
        this.disableChecks = true;
    }
    
    public void enableChecks() {
        this.disableChecks = false;
    }
}
