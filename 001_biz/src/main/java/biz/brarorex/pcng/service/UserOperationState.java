package biz.brarorex.pcng.service;

/**
 * Shared flag that tells whether a bulk user creation is running, so that a second one (or a
 * single user creation) is not started beside it.
 */
public interface UserOperationState {

    boolean isBulkUserCreationInProgress();

    /**
     * @param inProgress           whether the bulk operation starts (true) or ends (false)
     * @param operationDescription the operation's name, for messages
     */
    void setBulkUserCreationInProgess(boolean inProgress, String operationDescription);
}
