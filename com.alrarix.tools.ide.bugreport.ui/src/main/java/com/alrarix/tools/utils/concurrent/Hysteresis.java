package com.alrarix.tools.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once a burst of requests is over: each {@link #post()} puts the run off until the
 * delay has passed without another post. {@link #hurryUp()} runs a pending run at once.
 */
public class Hysteresis {
	/**
	 * One shared daemon thread times every instance, so pending runs never keep the JVM alive;
	 * with the direct default executor, a long task delays the timers of other instances.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Hysteresis timer");
		thread.setDaemon(true);
		return thread;
	});

	private final Runnable task;
	private final long delay;
	private final Executor executor;
	/**
	 * Guarded by this; null when no run is pending.
	 */
	private ScheduledFuture<?> pending;
	private boolean disposed;

	private Hysteresis(Runnable task, long delay, Executor executor) {
		this.task = task;
		this.delay = delay;
		this.executor = executor;
	}

	/** Asks for a run, the delay after the last request. */
	public synchronized void post() {
		if (!disposed) {
			// Rescheduling from scratch restarts the delay: posts at 0, 200 and 400 ms with a 500
			// ms delay give one run, at 900 ms.
			cancel();
			pending = TIMER.schedule(this::runPending, delay, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs a pending run now, on the executor. */
	public void hurryUp() {
		// Does nothing when no run is pending; with the default executor, the task runs on the
		// caller's thread.
		runPending();
	}

	/** Drops a pending run. */
	public synchronized void cancel() {
		if (pending != null) {
			// false: a task already running is not interrupted.
			pending.cancel(false);
			pending = null;
		}
	}

	/** Drops a pending run and ignores later requests. */
	public synchronized void dispose() {
		cancel();
		disposed = true;
	}

	private void runPending() {
		synchronized (this) {
			// A run that was dropped, or already taken, ends here, so a timer firing and a hurryUp
			// never both run the same request.
			if (pending == null) {
				return;
			}
			cancel();
		}
		// Runs outside the lock, so a synchronous executor can run a long task without blocking
		// post and cancel.
		executor.execute(task);
	}

	/** Builds a {@link Hysteresis}: <code>Builder.on(task).delayedBy(ms).executingWith(executor).build()</code>. */
	public static class Builder {
		private final Runnable task;
		private long delay;
		/**
		 * By default the task runs on whichever thread fires it: the timer thread or the caller of
		 * hurryUp.
		 */
		private Executor executor = Runnable::run;

		private Builder(Runnable task) {
			this.task = task;
		}

		public static Builder on(Runnable task) {
			return new Builder(task);
		}

		/** @param milliseconds how long the requests must rest before the task runs */
		public Builder delayedBy(long milliseconds) {
			this.delay = milliseconds;
			return this;
		}

		public Builder executingWith(Executor executor) {
			this.executor = executor;
			return this;
		}

		public Hysteresis build() {
			return new Hysteresis(task, delay, executor);
		}
	}
}
