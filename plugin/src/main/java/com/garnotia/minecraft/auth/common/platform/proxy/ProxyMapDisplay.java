/*
 * Builds a map display that always reports itself applicable and shows a QR code by sending it
 * through the communicator. The returned completer later sends a hide for the same player
 * identity.
 */
package com.garnotia.minecraft.auth.common.platform.proxy;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.map.IMapDisplay;

public class ProxyMapDisplay {
  public static IMapDisplay getInstance(BackendServerCommunicator communicator) {
    return new IMapDisplay() {
      @Override
      public boolean isApplicable() {
        return true;
      }

      @Override
      public DisplayCompleter show(IPlayer player, String qr) {
        communicator.sendQR(player.identity(), qr);
        return () -> {
          communicator.hideQR(player.identity());
        };
      }
    };
  }
}
