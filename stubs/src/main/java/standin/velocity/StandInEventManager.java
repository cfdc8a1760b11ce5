// Stand-in for Velocity's event manager: finds @Subscribe methods on registered listeners and calls them in PostOrder order;
// events that are not the proxy's own (the plugin's events) are printed and kept.
package standin.velocity;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;

import standin.console.Console;

final class StandInEventManager implements EventManager {
	private record Handler(Object listener, Method method, Subscribe subscribe) {
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private final List<Object> pluginEvents = new CopyOnWriteArrayList<>();

	@Override
	public void register(Object plugin, Object listener) {
		for (Method method : listener.getClass().getMethods()) {
			Subscribe subscribe = method.getAnnotation(Subscribe.class);
			if (subscribe != null && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
				handlers.add(new Handler(listener, method, subscribe));
			}
		}
	}

	@Override
	public <E> CompletableFuture<E> fire(E event) {
		if (!event.getClass().getName().startsWith("com.velocitypowered.")) {
			pluginEvents.add(event);
			Console.out("proxy", "event", describe(event));
		}
		List<Handler> matching = new ArrayList<>();
		for (Handler handler : handlers) {
			if (handler.method.getParameterTypes()[0].isInstance(event)) {
				matching.add(handler);
			}
		}
		// Stable sort: handlers of one order run in the order they were registered.
		matching.sort(Comparator.comparing((Handler h) -> h.subscribe().order()));
		for (Handler handler : matching) {
			try {
				// A handler's return value, such as an EventTask, is ignored, so asynchronous
				// continuations are not awaited as they are on Velocity.
				handler.method.invoke(handler.listener, event);
			} catch (InvocationTargetException e) {
				Console.out("proxy", "error", "handler " + handler.method + " failed on " + event.getClass().getSimpleName());
				e.getCause().printStackTrace(System.out);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return CompletableFuture.completedFuture(event);
	}

	List<Object> pluginEvents() {
		return List.copyOf(pluginEvents);
	}

	/** "<Event> name=value, ..." from the event's public getters. */
	private static String describe(Object event) {
		return event.getClass().getSimpleName() + " " + Arrays.stream(event.getClass().getMethods())
				.filter(m -> m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
						&& (m.getName().startsWith("get") || m.getName().startsWith("is")))
				.sorted(Comparator.comparing(Method::getName))
				.map(m -> m.getName().replaceFirst("^(get|is)", "") + "=" + value(event, m))
				.collect(Collectors.joining(", "));
	}

	private static String value(Object event, Method getter) {
		try {
			Object v = getter.invoke(event);
			if (v instanceof Player player) return player.getUsername();
			if (v instanceof ConsoleCommandSource) return "console";
			return String.valueOf(v);
		} catch (ReflectiveOperationException e) {
			return "?";
		}
	}
}
