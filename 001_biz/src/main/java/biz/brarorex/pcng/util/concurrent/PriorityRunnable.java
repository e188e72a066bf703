package biz.brarorex.pcng.util.concurrent;

/**
 * A task with a priority, run by {@link PriorityExecutor} in priority order.
 */
public interface PriorityRunnable extends Runnable {

    int getPriority();
}
