package biz.brarorex.pcng.util.concurrent;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.lang.NotImplementedException;

/**
 * <p>
 * A {@link ThreadPoolExecutor} that runs {@link Runnable}s in the order of
 * their {@link PriorityRunnable#getPriority() priorities}.
 * </p>
 */
public class PriorityExecutor extends ThreadPoolExecutor {

	public PriorityExecutor(final int corePoolSize, final int maxPoolSize,
	final @Nullable String threadNamePrefix) {
		this(
				corePoolSize,
				maxPoolSize,
				threadNamePrefix,
				new PriorityBlockingQueue<Runnable>(
						11,
						new PriorityTaskComparator()));
	}
	
	/**
	 * @param threadNamePrefix can be null
	 */
	public PriorityExecutor(final int corePoolSize, final int maxPoolSize,
			final @Nullable String threadNamePrefix,
			final PriorityBlockingQueue<Runnable> workQueue) {
		// The work queue is unbounded, so ThreadPoolExecutor only starts threads beyond
		// corePoolSize when an offer is refused. With this queue the pool stays at corePoolSize,
		// and the 60 second keep-alive applies only to threads above it.
		super(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS, workQueue);
		
		// A null prefix keeps the executor's default thread factory.
		if (threadNamePrefix != null) {
			this.setThreadFactory(new ThreadFactory() {
				final ThreadGroup group;
				final AtomicInteger threadNumber = new AtomicInteger(1);
				final String namePrefix;
				
				{
	                SecurityManager s = System.getSecurityManager();
	                // Use the security manager's thread group when one is installed, otherwise the
	                // constructing thread's group.
	                group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
	                this.namePrefix = threadNamePrefix; 
				}
				
				/**
				 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
				 */
				@Override
				public Thread newThread(final Runnable r) {
					final Thread t = new Thread(
							this.group,
							r,
							this.namePrefix + this.threadNumber.getAndIncrement(),
							0);
					
					// New threads inherit daemon status and priority from the thread that creates
					// them. Reset both so pool threads keep the JVM alive and run at normal
					// priority.
					if (t.isDaemon()) { t.setDaemon(false); }
					if (t.getPriority() != Thread.NORM_PRIORITY) { t.setPriority(Thread.NORM_PRIORITY); }
					
					return t;
				}
			});
		}
		
	}
	
	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#getQueue()
	 */
	@Override
	public PriorityBlockingQueue<Runnable> getQueue() {
		// This cast holds because both constructors supply a PriorityBlockingQueue.
		return (PriorityBlockingQueue<Runnable>) super.getQueue();
	}
	
	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#submit(java.lang.Runnable)
	 */
	@Override
	public Future<Void> submit(final Runnable task) {
		if (task == null)
			throw new NullPointerException();
		final PriorityTask<Void> ftask;
		// Use the task's own priority if it has one
		if (task instanceof PriorityRunnable) {
			ftask = new PriorityTask<Void>(
					task,
					null,
					((PriorityRunnable) task).getPriority());
		} else {
			// Plain runnables and callables get priority 0.
			ftask = new PriorityTask<Void>(task, null, 0);
		}
		// The task goes in through execute() so the queue holds this PriorityTask itself and the
		// comparator can read its priority. The same object is returned as the Future.
		this.execute(ftask);
		return ftask;
	}

	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#submit(java.lang.Runnable, java.lang.Object)
	 */
	@Override
	public <T> Future<T> submit(final Runnable task,
			@SuppressWarnings("unused") final T result) {
		throw new NotImplementedException();
	}

	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#submit(java.util.concurrent.Callable)
	 */
	@Override
	public <T> Future<T> submit(final Callable<T> task) {
		if (task == null)
			throw new NullPointerException();
		final FutureTask<T> ftask;
		if (task instanceof PriorityCallable) {
			ftask = new PriorityTask<T>(
					task,
					((PriorityCallable) task).getPriority());
		} else {
			ftask = new PriorityTask<T>(task, 0);
		}
		this.execute(ftask);
		return ftask;
	}
	
	/**
	 * <p>
	 * A {@link FutureTask} that implements {@link Comparable} so that it can be
	 * prioritized
	 * </p>
	 */
	public static class PriorityTask<V> extends FutureTask<V> implements Comparable<PriorityTask<?>> {
		private int priority;
		private final long creationTime;

		public PriorityTask(final Callable<V> callable, final int priority) {
			super(callable);
			this.priority = priority;
			this.creationTime = System.currentTimeMillis();
		}

		public PriorityTask(final Runnable runnable, final @Nullable V result,
				final int priority) {
			super(runnable, result);
			this.priority = priority;
			this.creationTime = System.currentTimeMillis();
		}

		/**
		 * Compares this object with the specified object for order. Returns a
		 * negative integer, zero, or a positive integer as this object is less
		 * than, equal to, or greater than the specified object.
		 * <p>
		 * Higher priority tasks are 'less' according to this ordering so that
		 * they will be run first.
		 * </p>
		 * <p>
		 * The implementor must ensure sgn(x.compareTo(y)) ==
		 * -sgn(y.compareTo(x)) for all x and y. (This implies that
		 * x.compareTo(y) must throw an exception iff y.compareTo(x) throws an
		 * exception.)
		 * </p>
		 * <p>
		 * The implementor must also ensure that the relation is transitive:
		 * (x.compareTo(y)>0 && y.compareTo(z)>0) implies x.compareTo(z)>0.
		 * </p>
		 * <p>
		 * Finally, the implementor must ensure that x.compareTo(y)==0 implies
		 * that sgn(x.compareTo(z)) == sgn(y.compareTo(z)), for all z.
		 * </p>
		 * 
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(final PriorityTask<?> o) {
			// Higher priority runs first. At equal priority the earlier-created task runs first.
			// For example, priority 5 runs before priority 1, and of two priority-3 tasks created
			// at 100 ms and 200 ms, the 100 ms one runs first. Tasks with equal priority created
			// in the same millisecond compare equal, so their relative order is not fixed.
			return ComparisonChain.start()
					.compare(o.getPriority(), this.getPriority())	// descending
					.compare(this.getCreationTime(), o.getCreationTime())	// ascending
					.result();
		}

		/**
		 * @return the priority
		 */
		public int getPriority() {
			return this.priority;
		}

		/**
		 * @param priority
		 *            the priority to set
		 */
		public void updatePriority(final int priority) {
			this.priority = priority;
		}

		public long getCreationTime() {
			return this.creationTime;
		}
	}
	
	private static class PriorityTaskComparator implements Comparator<Runnable> {
		@Override
		public int compare(final Runnable left, final Runnable right) {
			// Only PriorityTask instances are ordered. Any other Runnable, such as one passed
			// straight to execute(), compares equal to everything.
			if (left instanceof PriorityTask<?> &&
				right instanceof PriorityTask<?>) {
				final PriorityTask<?> ptl = (PriorityTask<?>) left;
				final PriorityTask<?> ptr = (PriorityTask<?>) right;
				return ptl.compareTo(ptr);
			}
			else {
				return 0;
			}
		}
	}
}
