/*
 * Holds one device's reported capabilities: job limit and UI register support, the latest
 * supported browser, the scanner's largest media size for each feed orientation, and native
 * keyboard support. Every accessor synchronizes on the instance, so a value written on one thread
 * is seen by a later read on another.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.FeedOrientation;

import com.papercut.device.web.scan.PaperDimension;

import java.util.Collections;
import java.util.Map;

public class XeroxDeviceCapabilities {
    private boolean supportsJobLimits;
    private boolean supportsUIRegister;
    private EIPBrowser latestSupportedBrowser;
    /**
     * Starts as an empty map rather than null, so it can be read before any size is registered;
     * the browser field, by contrast, stays null until set.
     */
    private Map<FeedOrientation, PaperDimension> scannerMaxMediaSize = Collections.emptyMap();
    private boolean nativeKeyboardSupported;

    synchronized boolean isSupportsJobLimits() {
        return supportsJobLimits;
    }

    synchronized void setSupportsJobLimits(boolean supportsJobLimits) {
        this.supportsJobLimits = supportsJobLimits;
    }

    synchronized boolean isSupportsUIRegister() {
        return supportsUIRegister;
    }

    synchronized void setSupportsUIRegister(boolean supportsUIRegister) {
        this.supportsUIRegister = supportsUIRegister;
    }

    public synchronized EIPBrowser getLatestSupportedBrowser() {
        return latestSupportedBrowser;
    }

    public synchronized void setLatestSupportedBrowser(EIPBrowser browser) {
        latestSupportedBrowser = browser;
    }

    public synchronized Map<FeedOrientation, PaperDimension> getScannerMaxMediaSize() {
        return scannerMaxMediaSize;
    }

    /**
     * The caller's map is stored as is rather than copied, so later changes the caller makes to it
     * are visible to readers.
     */
    public synchronized void setScannerMaxMediaSize(final Map<FeedOrientation, PaperDimension> scannerMaxMediaSize) {
        this.scannerMaxMediaSize = scannerMaxMediaSize;
    }

    public synchronized boolean isNativeKeyboardSupported() {
        return nativeKeyboardSupported;
    }

    public synchronized void setNativeKeyboardSupported(final boolean nativeKeyboardSupported) {
        this.nativeKeyboardSupported = nativeKeyboardSupported;
    }
}
