// Stand-in for the device platform's jp.co.velralio.dsdk.util.usb.JavaxUsbUtil, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.util.usb;

import javax.usb.UsbInterface;

public class JavaxUsbUtil {
    /** Resets the USB interface before it is released; the stand-in has no device to reset. */
    public static void reset(UsbInterface usbInterface) {
    }
}
