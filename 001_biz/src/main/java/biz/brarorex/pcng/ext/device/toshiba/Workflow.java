package biz.brarorex.pcng.ext.device.toshiba;

/**
 * Describes the workflow states for User authentication, logging, selecting the account to charge the
 * print job to, tracking suspended jobs and printing.
 */
public class Workflow {

    /**
     * The user the workflow is active for.
     */
    private volatile String userName;

    /**
     * The shared account that has been selected. Null if no PaperCut account has been selected.
     */
    private volatile Long selectedSharedAccountId;

    /**
     * A flag indicating whether a Print Release Job is in the state of user selectable printing (suspended)
     */
    private volatile boolean suspended;

    /**
     * The type of the workflow
     */
    private final String typeName;

    /**
     * Flag to indicate if this workflow has completed.
     */
    private volatile boolean completed;

    public Workflow(final String typeName, String userName, Long selectedSharedAccountId) {
        this.typeName = typeName;
        this.userName = userName;
        this.selectedSharedAccountId = selectedSharedAccountId;
    }

    public Workflow(final String typeName, boolean suspended) {
        this.suspended = suspended;
        this.typeName = typeName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public static boolean isWorkflowDeleteableOnSuspend(String typeName) {
        // Only print and copy workflows are deleted on suspend.
        return "Print".equalsIgnoreCase(typeName) || "Copy".equalsIgnoreCase(typeName);
    }

    public boolean isDeleteableOnSuspend() {
        return isWorkflowDeleteableOnSuspend(typeName);
    }

    public void setSelectedSharedAccountId(Long selectedSharedAccountId) {
        this.selectedSharedAccountId = selectedSharedAccountId;
    }

    public Long getSelectedSharedAccountId() {
        return selectedSharedAccountId;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean isSuspended) {
        this.suspended = isSuspended;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean isCompleted) {
        this.completed = isCompleted;
    }

    @Override
    public String toString() {
        return "Workflow(user=" + userName + ", acctId=" + selectedSharedAccountId + ")";
    }
}
