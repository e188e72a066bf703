// Stand-in for the device platform's jp.co.velralio.dip.devicemanagement.DeviceManagementException, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dip.devicemanagement;

public class DeviceManagementException extends Exception {
    private final int errorCode;

    public DeviceManagementException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
