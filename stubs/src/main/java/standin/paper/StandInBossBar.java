// Stand-in for a boss bar on the Paper server: shows its title, colour and style to the players added to it.
package standin.paper;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
	private final String title;
	private final BarColor color;
	private final BarStyle style;

	public StandInBossBar(String title, BarColor color, BarStyle style) {
		this.title = title;
		this.color = color;
		this.style = style;
	}

	@Override
	public void addPlayer(Player player) {
		((StandInPlayer) player).print("bossbar", StandInPlayer.plain(title) + " [" + color + ", " + style + "]");
	}

	@Override
	public void removePlayer(Player player) {
		((StandInPlayer) player).print("bossbar", "(removed) " + StandInPlayer.plain(title));
	}
}
