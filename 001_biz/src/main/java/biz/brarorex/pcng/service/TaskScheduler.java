/*
 * Declares setup and teardown of the standard scheduled tasks and a default start delay.
 */
package biz.brarorex.pcng.service;

public interface TaskScheduler {
    public static final int DEFAULT_START_DELAY = 500;

    public void setupStandardTasks();

    public void destroy();
}
