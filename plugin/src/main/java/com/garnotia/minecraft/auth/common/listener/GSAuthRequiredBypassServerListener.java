/*
 * Extends the chat and command restrictions to world actions on a backend server: block place and
 * break, movement, interaction, damage and item pickup or drop. Each handler follows the parent's
 * order of disabled flag, login confirmation, then config switch plus required-cache lookup. Block
 * placing and movement also let through players the onboarding service reports as in its world,
 * and damage is reversed: it is cancelled when the invincible option is on rather than when an
 * allow option is off.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.Objects;

public class GSAuthRequiredBypassServerListener extends GSAuthRequiredBypassProxyListener
{
    /**
     * Holds the same object passed to the parent, typed as ServerConfiguration so the server-only
     * switches are reachable.
     */
    private final ServerConfiguration config;
    protected final IOnboardingService onboardingService;
    
    public GSAuthRequiredBypassServerListener(final ServerConfiguration config, final IProfileService profileService, final IGSAuthRequiredCache requiredCache, final IOnboardingService onboardingService, final LanguageConfiguration lang) {
        super(config, profileService, requiredCache, lang);
        this.config = config;
        this.onboardingService = onboardingService;
    }
    
    public void onBlockPlace(final IPlayer player, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        // Players inside the onboarding world may place blocks even when placing is otherwise
        // forbidden.
        if (!this.config.isGsRequiredAllowBlockPlace() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid()) && !this.onboardingService.inWorld(player)) {
            eventCanceller.run();
        }
    }
    
    public void onBlockBreak(final IPlayer player, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        if (!this.config.isGsRequiredAllowBlockBreak() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            eventCanceller.run();
        }
    }
    
    public void onMove(final IPlayer player, final Runnable eventCanceller, final String fromWorld, final int fromX, final int fromY, final int fromZ, final String toWorld, final int toX, final int toY, final int toZ) {
        if (this.disableChecks) {
            return;
        }
        // Compares block coordinates only, so a move that stays in the same block of the same
        // world, e.g. from 10,64,5 to 10,64,5, returns before any lookup; Objects.equals also
        // copes with null world names.
        if (Objects.equals(fromWorld, toWorld) && fromX == toX && fromY == toY && fromZ == toZ) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        // Only a real block change by an unconfirmed required player outside the onboarding world
        // is cancelled.
        if (!this.config.isGsRequiredAllowMovement() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid()) && !this.onboardingService.inWorld(player)) {
            eventCanceller.run();
        }
    }
    
    public void onInteract(final IPlayer player, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        if (!this.config.isGsRequiredAllowInteract() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            eventCanceller.run();
        }
    }
    
    public void onDamage(final IPlayer player, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        // Cancelling the damage event is what makes the player invincible, so the switch is read
        // without negation.
        if (this.config.isGsRequiredInvincible() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            eventCanceller.run();
        }
    }
    
    public void onPickupOrDrop(final IPlayer player, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        if (!this.config.isGsRequiredAllowItemPickupAndDrop() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            eventCanceller.run();
        }
    }
}
