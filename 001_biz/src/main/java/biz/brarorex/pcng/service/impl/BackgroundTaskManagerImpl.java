/*
 * Runs one-off background jobs, each on its own new daemon thread, and can report progress through
 * a TaskStatus kept in a shared map for lookup by task ID. Each thread takes over the submitting
 * thread's USER value, waits 500 ms, runs the job, and always marks its status complete with a
 * finished message, even when the job throws. Completed statuses are pruned from the map, once
 * older than an hour or when cleanup is forced, each time a new status is added.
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundTaskManagerImpl implements BackgroundTaskManager {

  private static final Logger logger = LoggerFactory.getLogger(BackgroundTaskManagerImpl.class);

  private Scheduler _scheduler;

  /**
   * Gives each thread name a distinct sequence number, even for tasks started in the same
   * millisecond.
   */
  private final AtomicInteger _singleRunTaskCounter = new AtomicInteger();

  /**
   * Iterating a synchronized map is not covered by its own locking, which is why cleanTasks locks
   * the map explicitly.
   */
  private final Map<String, TaskStatus> _taskStatusHolder = Collections
      .synchronizedMap(new HashMap<String, TaskStatus>());

  public void addSingleRunTask(Runnable runnable) {
    addSingleRunTask(null, runnable);
  }

  public void addSingleRunTask(@Nullable final TaskStatus taskStatus, final Runnable runnable) {
    addTaskStatusToHolder(taskStatus);

    int taskNumber = _singleRunTaskCounter.incrementAndGet();
    // For example, the third task, named "Export", started at millis 1000 is called
    // "RunTask-1000-3 (Export)".
    final String name = "RunTask-" + System.currentTimeMillis() + "-" + taskNumber
        + (taskStatus == null ? "" : (" (" + taskStatus.getTaskName() + ")"));
    logger.debug("adding a single run task: {}", name);

    // Get the current thread's user
    final String threadUser = (String) ThreadDetails.getValue("USER");

    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          if (StringUtils.isNotBlank(threadUser)) {
            ThreadDetails.setValue("USER", threadUser);
          }
          Thread.sleep(500); // short delay before the task starts

          if (taskStatus != null) {
            taskStatus.setComplete(false);
            taskStatus.appendStatusMessage(
                Messages.getString(getClass(), "BackgroundTaskManagerImpl.starting-task", new String[] { taskStatus.getTaskName() }));
          }
          runnable.run();
        } catch (Throwable t) {
          if (taskStatus != null) {
            taskStatus.appendStatusMessage("Error occurred: " + t.getMessage());
          }
          logger.error("Error occurred running background task: " + name + ". Error: " + t.getMessage(), t);
        } finally {
          // Marking the status complete in finally lets cleanTasks remove it later, whatever the
          // outcome.
          if (taskStatus != null) {
            taskStatus.setComplete(true);
            taskStatus.appendStatusMessage(Messages.getString(getClass(), "BackgroundTaskManagerImpl.task-finished", new String[0]));
          }
        }
      }
    }, name);

    t.setPriority(3);
    // As a daemon, the thread does not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  public void addSingleRunTask(Object targetObject, String targetMethod, @Nullable Object[] args, int startDelay) {
    addSingleRunTask(null, targetObject, targetMethod, args, startDelay);
  }

  public void addSingleRunTask(@Nullable TaskStatus taskStatus, Object targetObject, String targetMethod, @Nullable Object[] args,
      int startDelay) {
    addSingleRunTask(taskStatus, new Runnable() {
      @Override
      public void run() {
        // This delay comes on top of the fixed 500 ms wait; on interrupt the flag is restored and
        // the method is not invoked, though the status is still marked complete.
        if (startDelay > 0) {
          try {
            Thread.sleep(startDelay);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
          }
        }
        ObjectUtils.invokeMethod(targetObject, targetMethod, args);
      }

    });
  }

  public Scheduler getScheduler() {
    return _scheduler;
  }

  public void setScheduler(Scheduler scheduler) {
    _scheduler = scheduler;
  }

  @Override
  public void addTaskStatusToHolder(@Nullable TaskStatus taskStatus) {
    if (taskStatus != null) {
      // Old completed statuses are pruned before each new one is added, so the map does not grow
      // without limit.
      cleanTasks(false);
      _taskStatusHolder.put(taskStatus.getTaskID(), taskStatus);
    }
  }

  @Override
  public @Nullable TaskStatus getTaskStatusFromHolder(String taskID) {
    return _taskStatusHolder.get(taskID);
  }

  public synchronized void cleanTasks(boolean forceTimeout) {
    Date deleteDate = null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // The cutoff is one hour before now; a status started earlier than that is old enough to
    // remove.
    cal.add(Calendar.HOUR, -TASK_DELETE_AGE_HOURS);
    deleteDate = cal.getTime();

    synchronized (_taskStatusHolder) {
      Iterator<TaskStatus> iter = _taskStatusHolder.values().iterator();
      for (;iter.hasNext();) {
        TaskStatus taskStatus = iter.next();
        // Only completed statuses are removed; unfinished ones stay however old they are.
        if (taskStatus != null && taskStatus.isComplete() && (forceTimeout || taskStatus.getStartTime().before(deleteDate))) {
          iter.remove();
        }
      }
    }

  }

  private static final int TASK_DELETE_AGE_HOURS = 1;

}
