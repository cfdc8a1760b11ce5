/*
 * Feeds Bukkit chat, sign-change and book-edit events into the shared mute logic, naming the
 * player by UUID and name. Each handler passes a callback that cancels its event, so the common
 * code alone decides whether a muted player's action is blocked.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.listener.GSAuthMuteServerListener;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;

public class GSAuthMuteListener extends GSAuthMuteServerListener implements Listener {

    public GSAuthMuteListener(IPlayerStorage playerStorage, MuteManager muteManager, ServerConfiguration config) {
        super(playerStorage, muteManager, config);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // The identity carries only UUID and name, with no address. Mute checks here therefore
        // depend on the player, not the connection.
        UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        super.onChat(identity, () -> e.setCancelled(true));
    }

    @EventHandler
    public void onSignChange(SignChangeEvent e) {
        UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        // A cancelled sign change leaves the sign's text as it was before the edit.
        super.onSignChange(identity, () -> e.setCancelled(true));
    }

    @EventHandler
    public void onPlayerEditBook(PlayerEditBookEvent e) {
        UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        // Book edits are checked too, so a muted player cannot pass text through a written book.
        super.onPlayerEditBook(identity, () -> e.setCancelled(true));
    }
}
