/*
 * Contract for showing a player text, with an applicability check and a handle that hides it.
 */
package com.garnotia.minecraft.auth.common.map;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;

public interface IMapDisplay
{

  boolean isApplicable();

  DisplayCompleter show(IPlayer player, String text);

  interface DisplayCompleter
  {

    void hide();

  }

}
