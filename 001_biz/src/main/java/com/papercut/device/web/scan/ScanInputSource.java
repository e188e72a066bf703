package com.papercut.device.web.scan;

/**
 * Where the device scans the originals from.
 */
public enum ScanInputSource {
    /** The document feeder. */
    FEEDER,
    /** The glass. */
    PLATEN
}
