package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.jniusb.JNIUSBException;
import jp.co.fujixerox.xcp.jniusb.USBConfigDescriptor;
import jp.co.fujixerox.xcp.jniusb.USBCore;
import jp.co.fujixerox.xcp.jniusb.USBDevice;
import jp.co.fujixerox.xcp.jniusb.USBDeviceInfo;
import jp.co.fujixerox.xcp.jniusb.USBDeviceRequest;
import jp.co.fujixerox.xcp.jniusb.USBEndpoint;
import jp.co.fujixerox.xcp.jniusb.USBEndpointDescriptor;
import jp.co.fujixerox.xcp.jniusb.USBInterface;
import jp.co.fujixerox.xcp.jniusb.USBInterfaceDescriptor;
import jp.co.fujixerox.xcp.jniusb.USBInterfaceInfo;

public class UsbHidCardReader
extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCardReader.class.getName());
    static final int HID_INTERFACE_CLASS = 3;
    static final int HID_IN_ENDPOINT = 129;
    static final int HID_OUT_ENDPOINT = 1;
    static final int TOTAL_CARD_MAX_LENGTH = 92;
    static final int MAX_INTERRUPT_LIMIT = 1000;
    private final USBDeviceInfo _deviceInfo;
    private final String _name;
    private final int _cardHoldTime;
    private final int _cardPollTime;
    private volatile String _cardNo;
    private volatile int swipeCount;
    private volatile boolean shutdownRequested;
    private static final char[] hidKeys = {};
    private static final char[] hidShiftKeys = {};
    static final char HID_SIZE_BLOCK = '\b';
    static final char HID_POS_SHIFT = '\u0000';
    static final char HID_POS_USAGE_ID = '\u0002';
    static final char HID_VAL_NEW_LINE = '(';
    static final char HID_VAL_SHIFT = '\u0002';
    static final byte HID_DESCRIPTOR = 33;
    static final byte HID_REQ_GET_REPORT = 1;
    static final byte HID_REQ_GET_IDLE = 2;
    static final byte HID_REQ_GET_PROTOCOL = 3;
    static final byte HID_REQ_SET_REPORT = 9;
    static final byte HID_REQ_SET_IDLE = 10;
    static final byte HID_REQ_SET_PROTOCOL = 11;

    public UsbHidCardReader(USBDeviceInfo deviceInfo, String name, int cardHoldTime, int cardPollTime) {
        super(new StringBuffer().append("USBDevice_").append(UsbHidCardTerminals.getUsbDeviceId(deviceInfo)).toString());
        this.swipeCount = 0;
        this._deviceInfo = deviceInfo;
        this._name = name;
        this._cardHoldTime = cardHoldTime;
        this._cardPollTime = cardPollTime;
    }

    public synchronized boolean hasCardNo() {
        return this._cardNo != null;
    }

    public synchronized String getCardNo() {
        String cardNo = this._cardNo;
        if (cardNo != null) {
            logger.info(new StringBuffer().append("Consume card #").append(this.swipeCount).append(":").append(cardNo).toString());
            if (this._cardHoldTime == 0) {
                this.autoClearCardNo();
            }
            UsbHidCardReader.notifyCardNumber(cardNo);
        }
        return cardNo;
    }

    private void autoClearCardNo() {
        if (this._cardHoldTime == 0) {
            this._cardNo = null;
        } else {
            Timer t = new Timer();
            t.schedule(new TimerTask(){

                public void run() {
                    synchronized (this) {
                        UsbHidCardReader.this._cardNo = null;
                    }
                    t.cancel();
                }
            }, this._cardHoldTime);
        }
    }

    public void requestShutdown() {
        this.shutdownRequested = true;
    }

    synchronized void setCardNo(String cardNo) {
        this._cardNo = XCPUtils.trimNonAscii(cardNo);
        if (this._cardNo.length() > TOTAL_CARD_MAX_LENGTH) {
            logger.info(new StringBuffer().append("Card length exceeds maximum limit of 92 characters and will be truncated. Original card number: ").append(this._cardNo).toString());
        }
        this._cardNo = this._cardNo.substring(0, Math.min(TOTAL_CARD_MAX_LENGTH, this._cardNo.length()));
        if (this._cardHoldTime > 0) {
            this.autoClearCardNo();
        }
    }

    private static void notifyCardNumber(String cardNo) {
        Map params = new HashMap<>();
        logger.info(new StringBuffer().append("notify card number for setLastCardNumber: ").append(cardNo).toString());
        params.put("cardNumber", cardNo);
        try {
            XCPUtils.xcpDoAction("setLastCardNumber", params);
        }
        catch (Exception ex) {
            logger.severe(new StringBuffer().append("Failed to notify card number: ").append(cardNo).append(", error: ").append(ex).toString());
        }
    }

    public void run() {
        monitoring : {
            int iteration;
            long readTime;
            logger.info(new StringBuffer().append(this).append(": Start monitoring reader: ").append(this._name).toString());
            Thread.currentThread().setPriority(10);
            USBDevice device = UsbHidCardReader.findDevice(this._deviceInfo.getDescriptor().getIdVendor(), this._deviceInfo.getDescriptor().getIdProduct());
            try {
                USBInterface deviceInterface = this.configureDevice(device);
                if (deviceInterface == null) {
                    throw new IllegalStateException(new StringBuffer().append("No suitable interface located on USB device: ").append(this._name).toString());
                }
                try {
                    USBEndpoint endpoint = UsbHidCardReader.findEndpoint(deviceInterface);
                    if (endpoint == null) {
                        throw new IllegalStateException(new StringBuffer().append("No suitable endpoint located on USB device").append(this._name).toString());
                    }
                    byte[] report = new byte[8];
                    String cardNo = "";
                    boolean isNewCard = false;
                    int interruptPoll = this._cardPollTime;
                    int interruptNo = 0;
                    logger.info(new StringBuffer().append("Begin waiting for swipes, poll time: ").append(interruptPoll).append("").toString());
                    iteration = 0;
                    do {
                        if (this.shutdownRequested) break monitoring;
                        if (iteration++ % 1000 == 0) {
                            logger.info(new StringBuffer().append("Monitoring card reader: ").append(this._name).append(" iteration: ").append(iteration - 1).toString());
                        }
                        try {
                            long startTime = System.currentTimeMillis();
                            endpoint.interruptRead(report, interruptPoll);
                            long endTime = System.currentTimeMillis();
                            readTime = interruptNo == 0 ? 0 : endTime - startTime;
                        }
                        catch (JNIUSBException ex) {
                            // -110: the read timed out, poll again
                            if (ex.getErrNo() == -110) continue;
                            if (ex.getErrNo() == -1 && interruptNo == 0) {
                                logger.info(new StringBuffer().append("Switching to blocking read after first read error: ").append(ex).toString());
                                interruptPoll = 0;
                                continue;
                            }
                            logger.info(new StringBuffer().append("USB error: ").append(ex).toString());
                            throw ex;
                        }
                        long elapsedTime = readTime;
                        if (cardNo.length() == 0 && (report[2] == 0 || report[2] == 40)) continue;
                        ++interruptNo;
                        logger.info(new StringBuffer().append("Read #").append(XCPUtils.padInt(interruptNo, 3)).append(" ").append(XCPUtils.padLong(elapsedTime, 3)).append("").append(XCPUtils.bytesToHex(report, '-')).append(" [").append(isNewCard ? "" : cardNo).append("]").toString());
                        UsbHidCardReader usbHidCardReader = this;
                        synchronized (usbHidCardReader) {
                            if (report[2] != 0) {
                                boolean exceededMaxInterrupts = interruptNo > MAX_INTERRUPT_LIMIT;
                                // usage id 40 (new line) ends the card number
                                if (report[2] == 40 || exceededMaxInterrupts) {
                                    if (cardNo.length() == 0) continue;
                                    ++this.swipeCount;
                                    logger.info(new StringBuffer().append(this).append(": Obtained card number #").append(this.swipeCount).append(" : ").append(cardNo).append(" after ").append(interruptNo).append(" interrupts").append(exceededMaxInterrupts ? " (exceeded interrupt limit)" : "").toString());
                                    this.setCardNo(cardNo);
                                    cardNo = "";
                                    isNewCard = true;
                                    interruptNo = 0;
                                    continue;
                                }
                                if (isNewCard) {
                                    cardNo = "";
                                    isNewCard = false;
                                }
                                if (report[0] == 2) {
                                    cardNo = new StringBuffer().append(cardNo).append(hidShiftKeys[report[2]]).toString();
                                    continue;
                                }
                                cardNo = new StringBuffer().append(cardNo).append(hidKeys[report[2]]).toString();
                            }
                        }
                    } while (true);
                }
                finally {
                    logger.info(new StringBuffer().append("Release USB interface: ").append(UsbHidCardReader.toString(deviceInterface.getDescriptor())).toString());
                    deviceInterface.releaseInterface();
                }
            }
            catch (Throwable e) {
                logger.log(Level.SEVERE, new StringBuffer().append("Failed while monitoring: ").append(e).toString(), e);
            }
            finally {
                logger.info(new StringBuffer().append("Close USB device: ").append(device).toString());
                UsbHidCardReader.closeDevice(device);
            }
        }
        logger.info(new StringBuffer().append(this).append(": Stop monitoring reader: ").append(this._name).toString());
    }

    static USBDevice findDevice(int vendorId, int productId) {
        logger.info(new StringBuffer().append("findDevice: vendorId=").append(vendorId).append(", producitId=").append(productId).toString());
        USBDeviceInfo deviceInfo = USBCore.findDevice(vendorId, productId);
        if (deviceInfo == null) {
            throw new IllegalArgumentException(new StringBuffer().append("USB device not found - VID: ").append(vendorId).append(", PID: ").append(productId).toString());
        }
        return new USBDevice(deviceInfo);
    }

    static void closeDevice(USBDevice device) {
        try {
            if (device.IsOpenDevice()) {
                logger.info(new StringBuffer().append("Close USB device: ").append(device.getName()).toString());
                device.close();
            }
        }
        catch (JNIUSBException e) {
            // errors while closing are ignored
        }
    }

    USBInterface configureDevice(USBDevice device) throws JNIUSBException {
        logger.info(new StringBuffer().append("Open device: ").append(device.getName()).toString());
        device.open();
        device.reset();
        USBInterface deviceInterface = UsbHidCardReader.findInterface(device);
        if (deviceInterface != null) {
            logger.info(new StringBuffer().append("Claim interface: ").append(UsbHidCardReader.toString(deviceInterface.getDescriptor())).toString());
            deviceInterface.claimInterface();
        }
        return deviceInterface;
    }

    static String toString(USBInterfaceDescriptor descriptor) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("bIntefaceNumber: ").append(descriptor.getBInterfaceNumber()).append(", ");
        sb.append("bInterfaceClass: ").append(descriptor.getBInterfaceClass()).append(", ");
        sb.append("bInterfaceSubClass: ").append(descriptor.getBInterfaceSubClass()).append(", ");
        sb.append("bInterfaceProtocol: ").append(descriptor.getBInterfaceProtocol()).append(", ");
        sb.append("bNumEndpoints: ").append(descriptor.getBNumEndpoints());
        return sb.toString();
    }

    static USBInterface findInterface(USBDevice device) throws JNIUSBException {
        Iterator configIterator = device.getConfigurations().iterator();
        while (configIterator.hasNext()) {
            USBConfigDescriptor config = (USBConfigDescriptor) configIterator.next();
            device.setConfiguration(config);
            Iterator interfaceIterator = config.getInterfaces().iterator();
            while (interfaceIterator.hasNext()) {
                USBInterfaceInfo interfaceInfo = (USBInterfaceInfo) interfaceIterator.next();
                Iterator descriptorIterator = interfaceInfo.getAltsettings().iterator();
                while (descriptorIterator.hasNext()) {
                    USBInterfaceDescriptor interfaceDescriptor = (USBInterfaceDescriptor) descriptorIterator.next();
                    logger.info(new StringBuffer().append("Checking interface: ").append(UsbHidCardReader.toString(interfaceDescriptor)).toString());
                    if (interfaceDescriptor.getBInterfaceClass() != HID_INTERFACE_CLASS) continue;
                    logger.info(new StringBuffer().append("Found HID interface descriptor on device: ").append(device.getName()).toString());
                    return device.getInterface(interfaceDescriptor);
                }
            }
        }
        logger.warning(new StringBuffer().append("Unable to find HID interface on device: ").append(device.getName()).toString());
        return null;
    }

    static String toString(USBEndpointDescriptor descriptor) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("bDescriptorType: ").append(descriptor.getBDescriptorType()).append(", ");
        sb.append("bEndpointAddress: ").append(descriptor.getBEndpointAddress()).append(", ");
        sb.append("bmAttributes: ").append(descriptor.getBmAttributes()).append(", ");
        sb.append("bInterval: ").append(descriptor.getBInterval()).append(", ");
        sb.append("wMaxPacketSize: ").append(descriptor.getWMaxPacketSize());
        return sb.toString();
    }

    static USBEndpoint findEndpoint(USBInterface deviceInterface) {
        for (int i = 0; i < deviceInterface.getEndpoints().size(); ++i) {
            USBEndpoint endpoint = deviceInterface.getEndpoint(i);
            USBEndpointDescriptor endpointDescriptor = endpoint.getDescriptor();
            logger.info(new StringBuffer().append("Checking endpoint is input capable: ").append(UsbHidCardReader.toString(endpointDescriptor)).toString());
            if (!UsbHidCardReader.isInputEndpoint(endpointDescriptor)) continue;
            logger.info(new StringBuffer().append("Endpoint #").append(i).append(" is input capable").toString());
            return endpoint;
        }
        logger.warning(new StringBuffer().append("None of the ").append(deviceInterface.getEndpoints().size()).append(" are input capable on interface: ").append(deviceInterface.getDescriptor().getBInterfaceNumber()).toString());
        return null;
    }

    static boolean isInputEndpoint(USBEndpointDescriptor endpointDescriptor) {
        return endpointDescriptor.getBmAttributes() == 3 && (endpointDescriptor.getBEndpointAddress() & 129) == 129;
    }

    private void initDevice(USBDevice device) {
        logger.info("initDevice");
        try {
            USBDeviceRequest request = new USBDeviceRequest(33, 11, 1, 0, 0);
            device.controlMessage(request);
            request = new USBDeviceRequest(33, 10, 0, 0, 0);
            device.controlMessage(request);
        }
        catch (JNIUSBException ex) {
            logger.log(Level.ALL, new StringBuffer().append(this._name).append(": Failed to initialise USB device: ").append(ex).toString());
        }
    }
}
