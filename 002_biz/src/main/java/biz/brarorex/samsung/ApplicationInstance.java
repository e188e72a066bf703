package biz.brarorex.samsung;

/**
 * Represents a running instance of the application.
 */
public interface ApplicationInstance {
    String getApplicationName();

    /**
     * Key of the status message; getStatusMessageParams supplies the values substituted into it.
     */
    String getStatusMessageKey();

    /**
     * Get status message parameters to substitute into the status message.
     */
    Object[] getStatusMessageParams();

    /**
     * Update the count of pending print queue jobs.
     */
    void setJobCount(int jobCount);

    /**
     * Whether currently printing or not.
     */
    boolean isBusyPrinting();

    /**
     * How long to retain count of pending jobs before discarding the info.
     */
    int getJobCountTimeoutSecs();

    /**
     * Get the application's log file.
     */
    String getLogFile();

    /**
     * Stop the inactivity timer, so that application never times out.
     */
    void stopLogoutTimer();

    /**
     * Return the most recent session created on this device.
     */
    DeviceSession getMostRecentDeviceSession();

    boolean isCertificateApprovalRequired();

    String getHeaderColor();

    String getHeaderTextColor();
}
