/*
 * Queues one-off background work, either as a Runnable or as a named method on a bean with
 * arguments and a count of tries, optionally tracked by a TaskStatus.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.TaskStatus;

import javax.annotation.Nullable;

public interface BackgroundTaskManager {
  @Deprecated void addSingleRunTask(Object bean, String methodName, @Nullable Object[] args, int tries);

  @Deprecated void addSingleRunTask(@Nullable TaskStatus status, Object bean, String methodName, @Nullable Object[] args, int tries);

  void addSingleRunTask(Runnable r);

  void addSingleRunTask(@Nullable TaskStatus status, Runnable r);

  void addTaskStatusToHolder(@Nullable TaskStatus status);

  /**
   * The status lookup by task id may return null.
   */
  @Nullable TaskStatus getTaskStatusFromHolder(String taskId);

  void cleanTasks(boolean clean);
}
