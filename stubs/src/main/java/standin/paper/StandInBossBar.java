// Stand-in for a boss bar on the Paper server: shows its title to the players added to it.
package standin.paper;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
	private final String title;

	public StandInBossBar(String title) {
		this.title = title;
	}

	@Override
	public void addPlayer(Player player) {
		((StandInPlayer) player).print("bossbar", StandInPlayer.plain(title));
	}

	@Override
	public void removePlayer(Player player) {
		((StandInPlayer) player).print("bossbar", "(removed) " + StandInPlayer.plain(title));
	}
}
