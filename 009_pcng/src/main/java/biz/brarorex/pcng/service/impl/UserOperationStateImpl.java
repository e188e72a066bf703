/*
 * Holds one flag and a description that mark whether a bulk user operation is running, for example
 * the multiple-account setup. Callers check it before starting and set it to claim it, and all
 * access synchronizes on the instance.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.UserOperationState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserOperationStateImpl implements UserOperationState {
  private static final Log logger = LogFactory.getLog(UserOperationStateImpl.class);  
    
  private boolean _bulkUserCreationInProgress = false;
  private String _operationDescription = null;
  
  public UserOperationStateImpl() {
    super();
  }

  public synchronized boolean isBulkUserCreationInProgress() {
    if (logger.isDebugEnabled()) {
      logger.debug("User creation in progress: " + _bulkUserCreationInProgress + "." +
          (_bulkUserCreationInProgress ? " Operation: " + _operationDescription : ""));
    }
    return _bulkUserCreationInProgress;
  }

  /**
   * Starting while another operation is running throws and names both operations. Clearing is
   * always allowed and drops the description.
   */
  public synchronized void setBulkUserCreationInProgess(boolean inProgress, String operationDescription) {
    if (inProgress && _bulkUserCreationInProgress) {
      throw new IllegalStateException("Cannot start '" + operationDescription + "', '" +
          _operationDescription + "' already in progress.");
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Set bulk user creation in progress: " + inProgress + " Operation: " + operationDescription);
    }
    
    _bulkUserCreationInProgress = inProgress;
    _operationDescription = inProgress ? operationDescription : null;
  }
  
  

  
}
