/*
 * Creates named threads, thread factories and executors whose threads all come from one builder. A
 * system property, read once when the class loads, chooses virtual threads or daemon platform
 * threads for the whole process. Factories and pools name threads either with a fixed format or
 * with a prefix plus a counter.
 */
package biz.brarorex.pcng.util.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Threads
{
    private static final String PROP_USE_VIRTUAL_THREADS = "papercut.useVirtualThreads";
    private static final boolean USE_VIRTUAL_THREADS_BY_DEFAULT = false;
    /**
     * An empty property value counts as true, "true" in any case counts as true, any other value
     * counts as false, and an absent property falls back to the default.
     */
    private static final boolean USE_VIRTUAL_THREADS = Optional.ofNullable(System.getProperty(PROP_USE_VIRTUAL_THREADS))
        .map(s -> s.isEmpty() || Boolean.parseBoolean(s))
        .orElse(USE_VIRTUAL_THREADS_BY_DEFAULT);

    public static boolean areVirtual()
    {
        return USE_VIRTUAL_THREADS;
    }

    private static Thread.Builder builder()
    {
        // Platform threads are made daemon so they do not keep the JVM running at exit.
        return USE_VIRTUAL_THREADS ? Thread.ofVirtual() : Thread.ofPlatform().daemon(true);
    }

    public static Thread unstarted(String name, Runnable task)
    {
        return builder().name(name).unstarted(task);
    }

    public static Thread start(String name, Runnable task)
    {
        return builder().name(name).start(task);
    }
    
    public static void onShutdown(String name, Runnable task)
    {
        // Always a platform thread, whatever the virtual-thread setting.
        Runtime.getRuntime().addShutdownHook(Thread.ofPlatform().name(name).unstarted(task));
    }

    public static ThreadFactory singleFactory(String format)
    {
        return new ThreadFactoryBuilder()
                .setThreadFactory(builder().factory())
                .setNameFormat(format)
                .build();
    }

    public static ThreadFactory factory(String namePrefix)
    {
        return new ThreadFactoryBuilder()
                .setThreadFactory(builder().factory())
                .setNameFormat(namePrefix + "-%d")
                .build();
    }

    public static ExecutorService single(String name)
    {
        return Executors.newSingleThreadExecutor(singleFactory(name));
    }

    public static ScheduledExecutorService scheduledSingle(String name)
    {
        return Executors.newSingleThreadScheduledExecutor(singleFactory(name));
    }
    
    public static ScheduledExecutorService scheduledPool(int core, String namePrefix)
    {
        // With DiscardPolicy, tasks rejected after shutdown are dropped silently instead of
        // throwing.
        return new ScheduledThreadPoolExecutor(core, factory(namePrefix), new ThreadPoolExecutor.DiscardPolicy());
    }

    public static ScheduledExecutorService scheduledPool(String namePrefix)
    {
        return scheduledPool(1, namePrefix);
    }
    
    public static ExecutorService pool(int max, String namePrefix)
    {
        // Core equals max and the queue is unbounded, so at most max threads run and further tasks
        // wait in the queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(max, max, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            factory(namePrefix));
        // Idle threads end after 60 seconds, so an unused pool shrinks to zero threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
    
    public static ExecutorService directPool(int max, String namePrefix)
    {
        // The SynchronousQueue holds no tasks, so once max threads are busy the default abort
        // policy rejects new submissions.
        return new ThreadPoolExecutor(1, max, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(),
            factory(namePrefix));
    }

    public static ExecutorService pool(String namePrefix)
    {
        return Executors.newCachedThreadPool(factory(namePrefix));
    }

    public static ExecutorService fixedPool(int threads, String namePrefix)
    {
        return Executors.newFixedThreadPool(threads, factory(namePrefix));
    }

    private Threads()
    {
    }
}
