/*
 * Contract for one kind of device use that a session runs through: the can* flags feed the credit
 * check, beginSession starts the work, the display* methods report balance and stops, and
 * completeSession returns the job details.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;

public interface DeviceFunction {

    boolean canCopy();
    boolean canFax();
    boolean canScan();

    /**
     * Called by DeviceFunctionAccessGranter only after credit checks pass and the session is
     * stored on the Controller.
     */
    void beginSession(UserDeviceSession sessionDetails) throws Exception;
    ServerConnection.JobDetails completeSession();
    void forceStop();

    void displayUpdatedBalance(DeviceUtils.CreditRemainingResponse creditRemaining);
    void displayZeroStopDueToInsufficientBalance(DeviceUtils.CreditRemainingResponse creditRemaining);
    void displayZeroStopDueToExceededPageLimit(DeviceUtils.CreditRemainingResponse creditRemaining);
    void displayWaitingForTransactionCompletion();

    boolean requiresTracking();

    /**
     * Returns true when one page beyond the limit may be allowed.
     */
    boolean shouldAllowOnePageOverrun();
}
