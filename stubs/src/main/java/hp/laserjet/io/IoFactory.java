// Stand-in for the device platform's hp.laserjet.io.IoFactory, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.io;

import hp.laserjet.io.usbhost.USBDevice;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

public class IoFactory {

    /**
     * The USB devices attached to the host port; none off the device.
     */
    public static Vector getUSBHostDevices() {
        return new Vector();
    }

    /**
     * A server socket whose one connection carries the input of the given device.
     */
    public static ServerSocket generateServerSocket(USBDevice device) throws IOException {
        return new ServerSocket(0);
    }
}
