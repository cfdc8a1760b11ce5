// Stand-in for the Paper server's plugin manager: the plugins present, and event dispatch to @EventHandler methods
// by priority (LOWEST first), skipping cancelled events for ignoreCancelled handlers; a handler gets every event its
// parameter type accepts. Events the plugin fires itself are printed.
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import standin.paper.v1_20_R3.CraftServer;

/**
 * Plugins by name, enabled names and one flat handler list, which callEvent filters by parameter
 * type and invokes reflectively on each call.
 */
public final class StandInPluginManager implements PluginManager {
	private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler annotation) {
	}

	private final CraftServer server;
	private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
	private final Set<String> enabled = ConcurrentHashMap.newKeySet();
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();

	public StandInPluginManager(CraftServer server) {
		this.server = server;
	}

	public void addPlugin(Plugin plugin, boolean isEnabled) {
		plugins.put(plugin.getName(), plugin);
		if (isEnabled) {
			enabled.add(plugin.getName());
		}
	}

	public void disable(Plugin plugin) {
		enabled.remove(plugin.getName());
		handlers.removeIf(h -> h.plugin() == plugin);
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
		methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
		for (Method method : methods) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
					|| !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
				continue;
			}
			method.setAccessible(true);
			handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation));
		}
	}

	@Override
	public void callEvent(Event event) {
		if (!event.getClass().getName().startsWith("org.bukkit.")) {
			server.print("server", "event", describe(event));
		}
		List<Handler> matching = new ArrayList<>();
		for (Handler h : handlers) {
			if (h.type().isInstance(event)) {
				matching.add(h);
			}
		}
		matching.sort(Comparator.comparing(h -> h.annotation().priority()));
		for (Handler h : matching) {
			if (h.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
				continue;
			}
			try {
				h.method().invoke(h.listener(), event);
			} catch (InvocationTargetException e) {
				server.print("server", "error", "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + e.getCause());
				e.getCause().printStackTrace();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public boolean isPluginEnabled(String name) {
		return enabled.contains(name);
	}

	@Override
	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	/** The event's class and who it is about (its getPlayer() / getUuid(), where it has them). */
	private static String describe(Event event) {
		StringBuilder sb = new StringBuilder(event.getClass().getSimpleName());
		for (String getter : List.of("getPlayer", "getUuid")) {
			try {
				Object value = event.getClass().getMethod(getter).invoke(event);
				sb.append(' ').append(value instanceof Player p ? p.getName() : value);
			} catch (ReflectiveOperationException e) {
				// the event has no such getter
			}
		}
		return sb.toString();
	}
}
