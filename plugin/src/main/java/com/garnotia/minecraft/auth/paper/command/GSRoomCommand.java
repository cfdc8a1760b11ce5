/*
 * Handles the gsroom command, which puts a player into the onboarding room. Onboarding adds the
 * player to the onboarding service and then starts a login process for them, using a handler from
 * the login handler factory. Which branch runs depends on the argument count, on whether the
 * sender is a player, and on three permissions: ROOM, ROOM_OTHER and gsauth.room.reload. With no
 * arguments, a player onboards themselves. With "reload", the onboarding service is reloaded. With
 * one other argument, the named online player is onboarded.
 */
package com.garnotia.minecraft.auth.paper.command;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.commands.ICommand;
import com.garnotia.minecraft.auth.common.configuration.ServerLanguageConfiguration;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.checkerframework.checker.nullness.qual.NonNull;

public class GSRoomCommand extends ICommand {

    private final IServer server;
    private final IOnboardingService onboardingService;
    private final IProfileService profileService;
    private final ILoginHandlerFactory loginHandlerFactory;

    public GSRoomCommand(@NonNull GSAuthPlugin core,
                         @NonNull IServer server,
                         @NonNull IOnboardingService onboardingService,
                         @NonNull IProfileService profileService,
                         @NonNull ILoginHandlerFactory loginHandlerFactory) {
        super(core);
        this.server = server;
        this.onboardingService = onboardingService;
        this.profileService = profileService;
        this.loginHandlerFactory = loginHandlerFactory;
    }

    @Override
    public String getName() {
        return "gsroom";
    }

    @Override
    public List<String> getAliases() {
        return List.of();
    }

    @Override
    public String getPermission() {
        return Permission.ROOM.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // Players already in the onboarding room may use the command without the permission
        if(!(sender instanceof IPlayer && onboardingService.inRoom((IPlayer) sender)) && !sender.hasPermission(getPermission())) {
            // For example, a console sender without ROOM stops here, while a player already in the
            // room gets through even without ROOM.
            sender.sendMessage(MiniMessage.miniMessage().deserialize(core.getLang().getCommandNoPermission()));
            return;
        }

        // Read once, then used by the later branches to choose between onboarding another player,
        // the syntax hint and the refusal.
        boolean hasOthersPerm = sender.hasPermission(Permission.ROOM_OTHER.toString());

        // Order matters here: "reload" is tested before the one-argument player case, so a sender
        // with the reload permission can never target a player named "reload". A sender without
        // that permission but with ROOM_OTHER has the word looked up as a player name.
        if(args.length == 0 && sender instanceof IPlayer) {
            onboard((IPlayer) sender);
        }
        else if(args.length == 1 && args[0].equalsIgnoreCase("reload") &&
                sender.hasPermission("gsauth.room.reload")) {
            onboardingService.reload();
            // Assumes core.getLang() is a ServerLanguageConfiguration, since the reload message is
            // only found on that type.
            sender.sendMessage(Component.text(((ServerLanguageConfiguration) core.getLang()).getCommandReloadedGsRoom(), NamedTextColor.GREEN));
        }
        else if(args.length == 1 && hasOthersPerm) {
            String playerName = args[0];
            Optional<IPlayer> playerOpt = server.getPlayer(playerName);

            if(playerOpt.isEmpty()) {
                // An empty result from the server lookup means the player is not online under that
                // name.
                sender.sendMessage(MiniMessage.miniMessage().deserialize(core.getLang().getCommandPlayerNotFound()));
            }
            else {
                onboard(playerOpt.get());
                // The confirmation repeats the name exactly as it was typed, not the player's
                // stored name.
                sender.sendMessage(playerName + " has been sent to the onboarding room.");
            }
        }
        else if(hasOthersPerm) {
            // Reached with two or more arguments, or from the console with none, when the sender
            // has ROOM_OTHER.
            sender.sendMessage(Component.text("You must use the following syntax: /gsroom <" + core.getLang().getSnipPlayername() + ">")
                    .color(NamedTextColor.RED));
        }
        else {
            sender.sendMessage(MiniMessage.miniMessage().deserialize(core.getLang().getCommandNoPermission()));
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // No tab completions are offered, for any argument.
        return List.of();
    }

    private void onboard(@NonNull IPlayer player) {
        onboardingService.add(player);
        // The identity is read from the player at the moment of onboarding, after they are added
        // to the room.
        profileService.startLoginProcess(player.identity(),
                loginHandlerFactory.getInstance(player, true));
    }
}
