/*
 * Runs one-off work on new daemon threads after a short delay and can track its progress in a
 * TaskStatus kept in a shared map. Every addSingleRunTask overload leads to the private
 * delay-taking one. That method registers the status, after pruning old finished ones, and names
 * the thread from a timestamp and a counter. It copies the caller's USER thread detail onto the
 * new thread and marks the status complete whether the task returns or throws. The scheduler is
 * only stored and returned here.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;

/**
 * Implementation of BackgroundTaskManager.
 */
public class BackgroundTaskManagerImpl extends ServiceBase implements BackgroundTaskManager {

    private static final Log logger = LogFactory.getLog(BackgroundTaskManagerImpl.class);

    // purge completed background jobs which are this amount of hours old.
    private static final int TASK_DELETE_AGE_HOURS = 1;

    private Scheduler _scheduler;

    /**
     * Keeps thread names distinct when two tasks are added in the same millisecond, e.g.
     * "RunTask-<millis>-3 (Export)".
     */
    private final AtomicInteger _singleRunTaskCounter = new AtomicInteger();

    // Keep a list of started tasks so application can monitor progress
    // or at least know what's going on in background:
    private final Map<String, TaskStatus> _taskStatusHolder =
            Collections.synchronizedMap(new HashMap<String, TaskStatus>());

    @Override
    public void addSingleRunTask(Runnable runnable) {
        addSingleRunTask(null, runnable);
    }


    @Override
    public void addSingleRunTask(final TaskStatus taskStatus, final Runnable runnable) {
        // Tasks added without a delay wait 500 ms before running.
        addSingleRunTask(taskStatus, runnable, 500);
    }

    private void addSingleRunTask(final TaskStatus taskStatus, final Runnable runnable,
            final long startDelay) {
        // Registering before the thread starts makes the status visible through
        // getTaskStatusFromHolder at once, even during the start delay. A null status is skipped.
        addTaskStatusToHolder(taskStatus);

        int taskNumber = _singleRunTaskCounter.incrementAndGet();
        final String name =
                "RunTask-" + System.currentTimeMillis() + "-" + taskNumber
                        + (taskStatus == null ? "" : " (" + taskStatus.getTaskName() + ")");

        logger.debug("adding a single run task: " + name);

        // Read on the calling thread and set again inside the new one, and only when it is not
        // blank.
        final String threadUser = (String) ThreadDetails.getValue("USER");
        // Run the Runnable after a slight delay on a different thread:
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (StringUtils.isNotBlank(threadUser)) {
                        ThreadDetails.setValue("USER", threadUser);
                    }
                    // The sleep sits inside the try, so an interrupt also reaches the catch and
                    // the status is still marked complete.
                    Thread.sleep(startDelay);
                    if (taskStatus != null) {
                        // Marks the status as running; the finally sets it complete again after
                        // success or any Throwable, which is what lets cleanTasks purge it later.
                        taskStatus.setComplete(false);
                        taskStatus.appendStatusMessage(Messages.getString(getClass(),"BackgroundTaskManagerImpl.starting-task",new String[] {taskStatus.getTaskName()}));
                    }
                    runnable.run();
                } catch (Throwable t) {
                    if (taskStatus != null) { // Catch throwable here because we don't
                        // want threads to die silently
                        taskStatus.appendStatusMessage("Error occurred: " + t.getMessage());
                    }
                    logger.error("Error occurred running background task: " + name + ". Error: "
                            + t.getMessage(), t);
                } finally {
                    if (taskStatus != null) {
                        taskStatus.setComplete(true);
                        taskStatus.appendStatusMessage(Messages.getString(getClass(),"BackgroundTaskManagerImpl.task-finished",new String[0]));
                    }
                }
            }
        }, name);
        // Two below normal priority, so background work gives way to normal threads.
        t.setPriority(Thread.NORM_PRIORITY - 2);
        t.setDaemon(true); // Tasks may go long - don't stop the app from shutting down.
        t.start();
    }

    @Override
    public void addSingleRunTask(final Object targetObject, final String targetMethod,
            final Object[] args, int startDelay) {
        addSingleRunTask(null, targetObject, targetMethod, args, startDelay);
    }

    @Override
    public void addSingleRunTask(final TaskStatus taskStatus, final Object targetObject,
            final String targetMethod, final Object[] args, int startDelay) {

        // Wraps the reflective call in a Runnable, so it gets the same thread and status
        // handling, after the given start delay.
        addSingleRunTask(taskStatus, new Runnable() {
            @Override
            public void run() {
                // Anything the reflective call throws reaches the wrapping thread's catch and is
                // logged with the task name.
                ObjectUtils.invokeMethod(targetObject, targetMethod, args);
            }
        }, startDelay);
    }

    /**
     * Gets the scheduler.
     */
    public Scheduler getScheduler() {
        return _scheduler;
    }

    /**
     * Sets the scheduler.
     */
    public void setScheduler(Scheduler scheduler) {
        _scheduler = scheduler;
    }

    @Override
    public void addTaskStatusToHolder(TaskStatus taskStatus) {
        if (taskStatus != null) {
            // Pruning on each add keeps finished statuses from piling up. A status with a task ID
            // already present replaces the earlier one.
            cleanTasks(false);
            _taskStatusHolder.put(taskStatus.getTaskID(), taskStatus);
        }
    }

    @Override
    public TaskStatus getTaskStatusFromHolder(String taskID) {
        // Returns null for an unknown ID or one already purged.
        return _taskStatusHolder.get(taskID);
    }

    @Override
    public synchronized void cleanTasks(boolean forceTimeout) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR, -TASK_DELETE_AGE_HOURS);
        Date deleteDate = cal.getTime();

        // Iterating a synchronizedMap view needs the map's own lock held, or a concurrent put
        // could make the iterator fail.
        synchronized (_taskStatusHolder) {
            for (Iterator<TaskStatus> iter = _taskStatusHolder.values().iterator(); iter.hasNext();) {
                TaskStatus taskStatus = iter.next();
                if (taskStatus != null && taskStatus.isComplete()) {
                    // Example: at 14:30 the cutoff is 13:30, so a completed task started at 13:00
                    // is removed and one started at 13:45 stays unless forceTimeout is true. Tasks
                    // not yet complete are never removed.
                    if (forceTimeout || taskStatus.getStartTime().before(deleteDate)) {
                        iter.remove();
                    }
                }
            }
        }
    }
}
