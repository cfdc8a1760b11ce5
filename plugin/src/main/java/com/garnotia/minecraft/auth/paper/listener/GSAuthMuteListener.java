package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class GSAuthMuteListener extends com.garnotia.minecraft.auth.common.listener.GSAuthMuteListener implements Listener {

    public GSAuthMuteListener(IPlayerStorage playerStorage, MuteManager muteManager) {
        super(playerStorage, muteManager);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        super.onChat(identity, () -> e.setCancelled(true));
    }
}
