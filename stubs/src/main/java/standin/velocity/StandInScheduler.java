// Stand-in for Velocity's scheduler: runs plugin tasks once after a delay or repeatedly on a small thread pool.
package standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class StandInScheduler implements Scheduler {
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "velocity-scheduler");
		t.setDaemon(true);
		return t;
	});

	@Override
	public TaskBuilder buildTask(Object plugin, Runnable runnable) {
		return new Builder(runnable);
	}

	void shutdown() {
		executor.shutdownNow();
	}

	private final class Builder implements TaskBuilder {
		private final Runnable runnable;
		private long delayMillis;
		private long repeatMillis;

		private Builder(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public TaskBuilder delay(long time, TimeUnit unit) {
			this.delayMillis = unit.toMillis(time);
			return this;
		}

		@Override
		public TaskBuilder repeat(long time, TimeUnit unit) {
			this.repeatMillis = unit.toMillis(time);
			return this;
		}

		@Override
		public ScheduledTask schedule() {
			// A failing run is printed and does not end a repeating task, as on the real proxy.
			Runnable guarded = () -> {
				try {
					runnable.run();
				} catch (Throwable t) {
					t.printStackTrace(System.out);
				}
			};
			if (repeatMillis > 0) {
				executor.scheduleAtFixedRate(guarded, delayMillis, repeatMillis, TimeUnit.MILLISECONDS);
			} else {
				executor.schedule(guarded, delayMillis, TimeUnit.MILLISECONDS);
			}
			return new ScheduledTask() {
			};
		}
	}
}
