package biz.brarorex.ricohmfd.utils;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.util.UsbUtil;

import org.apache.commons.lang.StringUtils;

/** USB utility methods for dealing with USB devices and descriptors. */
public class USBUtils {

    public static String toString(UsbDevice usbDevice) {
        if (usbDevice == null)
            return "null";
        UsbDeviceDescriptor descriptor = usbDevice.getUsbDeviceDescriptor();
        if (descriptor == null)
            return usbDevice.toString();
        return StringUtils.replace(descriptor.toString().trim(), "\n", ", ");
    }

    public static String getDeviceIDString(UsbDevice usbDevice) {
        if (usbDevice == null)
            return "null";
        UsbDeviceDescriptor descriptor = usbDevice.getUsbDeviceDescriptor();
        if (descriptor == null)
            return usbDevice.toString();
        return new StringBuffer()
                .append("VendorId: ").append(UsbUtil.toHexString(descriptor.idVendor()))
                .append(", ProductId: ").append(UsbUtil.toHexString(descriptor.idProduct()))
                .append(", RevisionId: ").append(UsbUtil.toHexString(descriptor.bcdDevice()))
                .toString();
    }

    /**
     * This is a utility class. To avoid users creation instances of this class
     * the constructor is private.
     */
    private USBUtils() {
    }
}
