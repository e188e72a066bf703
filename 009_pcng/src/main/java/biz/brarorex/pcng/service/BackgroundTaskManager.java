package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.TaskStatus;

/**
 * Manager of various background tasks in the system.
 *
 */
public interface BackgroundTaskManager
{

    /**
     * The method is named by a string, so renaming it on the bean is not caught at compile time.
     * It runs once after delaySeconds.
     */
    public void addSingleRunTask(Object bean, String method, Object[] parameters, int delaySeconds);

    public void addSingleRunTask(TaskStatus taskStatus, Object bean, String method,
                                 Object[] parameters, int delaySeconds);

    public void addSingleRunTask(Runnable task);

    public void addSingleRunTask(TaskStatus taskStatus, Runnable task);

    /**
     * Add the given task status to a holder that will keep them up for a while
     * after they have completed.
     *
     * @param taskStatus the status object to keep around
     */
    public void addTaskStatusToHolder(TaskStatus taskStatus);

    public TaskStatus getTaskStatusFromHolder(String taskId);

    /**
     * Pass true for force when cleaning should not wait on the usual conditions.
     */
    public void cleanTasks(boolean force);

}
