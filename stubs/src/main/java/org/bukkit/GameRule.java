// Stand-in for Bukkit's org.bukkit.GameRule: a named, typed world rule.
package org.bukkit;

public final class GameRule<T> {
	public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
	public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");

	private final String name;

	private GameRule(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
