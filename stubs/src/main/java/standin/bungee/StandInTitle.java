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
		return this;
	}

	@Override
	public Title stay(int ticks) {
		return this;
	}

	@Override
	public Title fadeOut(int ticks) {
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

	@Override
	public Title send(ProxiedPlayer player) {
		player.sendTitle(this);
		return this;
	}
}
