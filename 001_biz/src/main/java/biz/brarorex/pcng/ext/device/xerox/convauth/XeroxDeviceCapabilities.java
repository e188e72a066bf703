package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.FeedOrientation;

import com.papercut.device.web.scan.PaperDimension;

import java.util.Collections;
import java.util.Map;

/**
 * Per-device capability flags. Every accessor synchronizes on the instance, so a value set on one
 * thread is seen by readers on another. Until set, the flags are false and the browser is null.
 */
@SuppressWarnings("ucd")  // might be used by Xerox service.
public class XeroxDeviceCapabilities {

    /** Whether this device appears to support job limits. */
    private boolean supportsJobLimits;

    /** Whether the device connection supports the Xerox UI register. */
    private boolean supportsUIRegister;

    /** The latest browser supported by the device */
    private EIPBrowser latestSupportedBrowser;

    /** The maximum media size the scanner supports */
    private Map<FeedOrientation, PaperDimension> scannerMaxMediaSize = Collections.emptyMap();

    /** Field is used to determine whether the Xerox native keyboard is available or not. */
    private boolean nativeKeyboardSupported;

    /** Is support job limits? */
    synchronized boolean isSupportsJobLimits(){
        return supportsJobLimits;
    }

    /** Sets whether this device appears to support job limits. */
    synchronized void setSupportsJobLimits(boolean supportsJobLimits) {
        this.supportsJobLimits = supportsJobLimits;
    }

    /** Does support the Xerox UI register. */
    synchronized boolean isSupportsUIRegister() {
        return supportsUIRegister;
    }

    /** Sets whether the device supports Xerox the UI register. */
    synchronized void setSupportsUIRegister(boolean supportsUIRegister) {
        this.supportsUIRegister = supportsUIRegister;
    }

    /** Gets the latest supported browser. */
    public synchronized EIPBrowser getLatestSupportedBrowser() {
        return this.latestSupportedBrowser;
    }

    /** Sets the latest supported browser. */
    public synchronized void setLatestSupportedBrowser(final EIPBrowser browser) {
        this.latestSupportedBrowser = browser;
    }

    /** Gets the maximum media size the scanner supports */
    @SuppressWarnings("ucd")  // might be used by Xerox service.
    public synchronized Map<FeedOrientation, PaperDimension> getScannerMaxMediaSize() {
        // Returns the stored reference itself. The lock guards only the swap of the reference, not
        // reads or writes of the map's contents.
        return this.scannerMaxMediaSize;
    }

    /** Sets the maximum media size the scanner supports */
    @SuppressWarnings("ucd")  // might be used by Xerox service.
    public synchronized void setScannerMaxMediaSize(final Map<FeedOrientation, PaperDimension> scannerMaxMediaSize) {
        // Stores the given map as-is. The empty-map default lasts only until this is called, and a
        // null argument replaces it.
        this.scannerMaxMediaSize = scannerMaxMediaSize;
    }

    /**
     * Checks to see if the native keyboard is supported.
     */
    public synchronized boolean isNativeKeyboardSupported() {
        return nativeKeyboardSupported;
    }

    /**
     * Sets whether the native keyboard is supported.
     */
    public synchronized void setNativeKeyboardSupported(boolean nativeKeyboardSupported) {
        this.nativeKeyboardSupported = nativeKeyboardSupported;
    }
}
