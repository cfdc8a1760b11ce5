// Stand-in for the BungeeCord proxy's Title (ProxyServer.createTitle): holds the parts, a player prints them.
package standin.bungee;

import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

final class StandInTitle implements Title {
	BaseComponent[] title;
	BaseComponent[] subTitle;
	boolean clear;
	boolean reset;
	/** Times in ticks; -1 when not given. */
	int fadeIn = -1;
	int stay = -1;
	int fadeOut = -1;

	@Override
	public Title title(BaseComponent text) {
		return title(new BaseComponent[]{text});
	}

	@Override
	public Title title(BaseComponent... text) {
		title = text;
		return this;
	}

	@Override
	public Title subTitle(BaseComponent text) {
		return subTitle(new BaseComponent[]{text});
	}

	@Override
	public Title subTitle(BaseComponent... text) {
		subTitle = text;
		return this;
	}

	@Override
	public Title fadeIn(int ticks) {
		fadeIn = ticks;
		return this;
	}

	@Override
	public Title stay(int ticks) {
		stay = ticks;
		return this;
	}

	@Override
	public Title fadeOut(int ticks) {
		fadeOut = ticks;
		return this;
	}

	@Override
	public Title clear() {
		clear = true;
		return this;
	}

	@Override
	public Title reset() {
		reset = true;
		return this;
	}

	/**
	 * Only hands this title to player.sendTitle; no title packet is built here.
	 */
	@Override
	public Title send(ProxiedPlayer player) {
		player.sendTitle(this);
		return this;
	}
}
