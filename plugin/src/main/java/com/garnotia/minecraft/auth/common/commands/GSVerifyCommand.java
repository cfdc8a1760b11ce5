/*
 * Restarts account linking for an online player: with no argument the sender targets itself,
 * otherwise the first argument names the target. The API first reports whether the player already
 * has a guild member id. Only then does the callback build a login handler, restrict
 * already-linked players, register the player with onboarding and start the login process, in that
 * order. Tab completion offers stored player names, filtered by a case-insensitive prefix.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class GSVerifyCommand extends ICommand {

    private final IProfileService service;
    private final IOnboardingService onboardingService;
    private final IServer server;
    private final ILoginHandlerFactory factory;
    private final IPlayerStorage playerStorage;
    private final IPermissionAdapter permAdapter;
    private final GSAuthApi api;

    public GSVerifyCommand(GSAuthPlugin core, IProfileService service, IOnboardingService onboardingService, IServer server, ILoginHandlerFactory factory, IPlayerStorage playerStorage, IPermissionAdapter permAdapter, GSAuthApi api) {
        super(core);
        this.service = service;
        this.onboardingService = onboardingService;
        this.server = server;
        this.factory = factory;
        this.playerStorage = playerStorage;
        this.permAdapter = permAdapter;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gsverify";
    }

    @Override
    public List<String> getAliases() {
        return Collections.emptyList();
    }

    @Override
    public String getPermission() {
        return Permission.VERIFYPLAYER.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // The target is resolved before the asynchronous call, and any arguments after the first
        // are ignored.
        IPlayer iplayer;
        if (args.length == 0) {
            // A console sender has no player to fall back to, so it gets the usage line with the
            // localized player-name placeholder and nothing else happens.
            if (!(sender instanceof IPlayer)) {
                sender.sendMessage(Component.text("/gsverify <" + core.getLang().getSnipPlayername() + ">").color(NamedTextColor.RED));
                return;
            }
            iplayer = (IPlayer) sender;
        } else {
            // Only a player the server currently finds by this name can be targeted; otherwise the
            // sender gets the not-found message.
            final Optional<IPlayer> optPlayer = server.getPlayer(args[0]);
            if (optPlayer.isEmpty()) {
                sender.sendMessage(this.withPrefix(core.getLang().getCommandPlayerNotFound()));
                return;
            }
            iplayer = optPlayer.get();
        }

        final UserIdentity identity = iplayer.identity();

        // Restart the login process for the player
        api.findGuildMemberId(identity.playerUuid())
                .thenAccept(guildMemberId -> {
                    // The handler is created before startLoginProcess so that the same instance
                    // can be passed in and its state read afterwards.
                    final LoginHandler loginHandler = this.factory.getInstance(iplayer, true);
                    // Players that already have a guild member id get the not-authed blocked perms
                    if (guildMemberId.isPresent()) {
                        // This runs before startLoginProcess, so the not-authed blocked
                        // permissions are in place for the whole restarted login of an
                        // already-linked player.
                        permAdapter.addNotAuthedBlockedPerms(identity);
                    }
                    onboardingService.add(iplayer);
                    service.startLoginProcess(identity, loginHandler, true);
                    // The confirmation is sent only when the login process did not leave the
                    // handler in VERIFY state; in VERIFY this command sends the sender nothing.
                    if (loginHandler.getState() != LoginHandler.State.VERIFY) {
                        sender.sendMessage(this.withPrefix(core.getLang().getCommandLinkingStarted()));
                    }
                }).exceptionally(throwable -> {
                    // Failures from the lookup or from the callback are only printed, and the
                    // sender gets no reply.
                    throwable.printStackTrace();
                    return null;
                });
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // Without the command permission, no names are suggested.
        if (!sender.hasPermission(getPermission())) return List.of();

        return switch(args.length) {
            // join() waits on the storage future, so completion blocks until all names are loaded.
            // Example: with args ["st"], "Steve" and "stan" both match and sort as "stan",
            // "Steve".
            case 0, 1 -> playerStorage.getAllPlayerNames().join().stream()
                    .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            // Only the first argument is completed.
            default -> List.of();
        };
    }
}
