// Stand-in for the device platform's hp.laserjet.io.usbhost.USBDevice, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.io.usbhost;

public class USBDevice {
    private final int deviceKind;
    private final String productDescription;

    public USBDevice(int deviceKind, String productDescription) {
        this.deviceKind = deviceKind;
        this.productDescription = productDescription;
    }

    public int getDeviceKind() {
        return deviceKind;
    }

    public String getProductDescription() {
        return productDescription;
    }
}
