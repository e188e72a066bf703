/*
 * Records, under the object's lock, whether a bulk user creation is running and which operation
 * started it, so that a second start is refused while one is active.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.UserOperationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOperationStateImpl implements UserOperationState {

  private static final Logger logger = LoggerFactory.getLogger(UserOperationStateImpl.class);

  /**
   * Both fields are read and written only in synchronized methods, so the flag and its description
   * change together.
   */
  private boolean _bulkUserCreationInProgress;
  private String _operationDescription;

  @Override
  public synchronized boolean isBulkUserCreationInProgress() {
    if (logger.isDebugEnabled()) {
      logger.debug("User creation in progress: {}.{}",
          _bulkUserCreationInProgress,
          _bulkUserCreationInProgress ? " Operation: " + _operationDescription : "");
    }
    return _bulkUserCreationInProgress;
  }

  @Override
  public synchronized void setBulkUserCreationInProgess(boolean inProgress, String operationDescription) {
    // Only a start during a running operation throws; a stop is accepted even when nothing is
    // running.
    if (inProgress && _bulkUserCreationInProgress) {
      throw new IllegalStateException("Cannot start '" + operationDescription + "', '" + _operationDescription + "' already in progress.");
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Set bulk user creation in progress: {} Operation: {}", inProgress, operationDescription);
    }

    _bulkUserCreationInProgress = inProgress;
    _operationDescription = inProgress ? operationDescription : null;
  }
}
