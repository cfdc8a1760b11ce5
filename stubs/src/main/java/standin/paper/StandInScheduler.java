// Stand-in for the Paper server's scheduler: one main server thread for sync tasks and a pool for async ones,
// delays and periods in ticks of 50 ms. A task's exception is printed and does not stop its timer.
package standin.paper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import standin.paper.v1_20_R3.CraftServer;

public final class StandInScheduler implements BukkitScheduler {
	private static final long TICK_MS = 50;

	private final CraftServer server;
	private final AtomicInteger asyncThreads = new AtomicInteger();
	private volatile Thread mainThread;
	private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Server thread");
		t.setDaemon(true);
		mainThread = t;
		return t;
	});
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
		Thread t = new Thread(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
		t.setDaemon(true);
		return t;
	});
	private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();

	public StandInScheduler(CraftServer server) {
		this.server = server;
	}

	public boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	/** Runs the work on the main thread and waits for its result (at once when already on the main thread). */
	public <T> T callSync(Callable<T> work) {
		if (isMainThread()) {
			try {
				return work.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			return main.submit(work).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
		}
	}

	public void runSync(Runnable work) {
		callSync(() -> {
			work.run();
			return null;
		});
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return track(plugin, main.schedule(guard(plugin, task), delay * TICK_MS, TimeUnit.MILLISECONDS));
	}

	@Override
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		return track(plugin, async.scheduleAtFixedRate(guard(plugin, task), delay * TICK_MS, Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS));
	}

	/** Cancels every task of a plugin, as the server does when it disables the plugin. */
	public void cancelTasks(Plugin plugin) {
		List<Future<?>> list = tasks.remove(plugin);
		if (list != null) {
			list.forEach(f -> f.cancel(false));
		}
	}

	public void shutdown() {
		main.shutdownNow();
		async.shutdownNow();
	}

	private Runnable guard(Plugin plugin, Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (Throwable t) {
				server.print("server", "error", "Plugin " + plugin.getName() + " generated an exception while executing task: " + t);
				t.printStackTrace();
			}
		};
	}

	private BukkitTask track(Plugin plugin, Future<?> future) {
		List<Future<?>> list = tasks.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>());
		list.removeIf(Future::isDone);
		list.add(future);
		return () -> future.cancel(false);
	}
}
