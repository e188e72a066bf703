package biz.brarorex.pcng.util.concurrent;

import java.util.concurrent.Callable;

/**
 * A task with a result and a priority, run by {@link PriorityExecutor} in priority order.
 */
public interface PriorityCallable<T> extends Callable<T> {

    int getPriority();
}
