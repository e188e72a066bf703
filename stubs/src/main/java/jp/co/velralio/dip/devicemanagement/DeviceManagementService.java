// Stand-in for the device platform's jp.co.velralio.dip.devicemanagement.DeviceManagementService, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dip.devicemanagement;

/** Entry point to the device's management functions for one application. */
public class DeviceManagementService {
    private static final LocalDirectory LOCAL_DIRECTORY = new LocalDirectory();

    private DeviceManagementService() {
    }

    public static DeviceManagementService createLocal(String productId) throws DeviceManagementException {
        return new DeviceManagementService();
    }

    public LocalDirectory getLocalDirectory() throws DeviceManagementException {
        return LOCAL_DIRECTORY;
    }
}
