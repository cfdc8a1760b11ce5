// Stand-in for the BungeeCord proxy's TaskScheduler: runs plugin tasks on a small thread pool.
package standin.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class StandInScheduler implements TaskScheduler {
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

	private final class Task implements ScheduledTask {
		final int id = ids.incrementAndGet();
		final Plugin owner;
		final Runnable task;
		ScheduledFuture<?> future;

		Task(Plugin owner, Runnable task) {
			this.owner = owner;
			this.task = task;
		}

		void run(boolean once) {
			try {
				task.run();
			} catch (Throwable t) {
				owner.getLogger().log(Level.WARNING, "Task " + id + " failed", t);
			}
			if (once) tasks.remove(id);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public Plugin getOwner() {
			return owner;
		}

		@Override
		public Runnable getTask() {
			return task;
		}

		@Override
		public void cancel() {
			future.cancel(false);
			tasks.remove(id);
		}
	}

	@Override
	public void cancel(int id) {
		Task task = tasks.get(id);
		if (task != null) task.cancel();
	}

	@Override
	public void cancel(ScheduledTask task) {
		task.cancel();
	}

	@Override
	public int cancel(Plugin plugin) {
		int n = 0;
		for (Task task : tasks.values()) {
			if (task.owner == plugin) {
				task.cancel();
				n++;
			}
		}
		return n;
	}

	@Override
	public ScheduledTask runAsync(Plugin owner, Runnable task) {
		return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
		Task t = new Task(owner, task);
		tasks.put(t.id, t);
		t.future = executor.schedule(() -> t.run(true), delay, unit);
		return t;
	}

	@Override
	public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
		Task t = new Task(owner, task);
		tasks.put(t.id, t);
		t.future = executor.scheduleAtFixedRate(() -> t.run(false), delay, period, unit);
		return t;
	}

	@Override
	public Unsafe unsafe() {
		// Throws in this stub, whereas BungeeCord returns an Unsafe that hands out a plugin's
		// executor service.
		throw Proxies.unsupported(TaskScheduler.class, "unsafe");
	}

	void shutdown() {
		executor.shutdownNow();
	}
}
