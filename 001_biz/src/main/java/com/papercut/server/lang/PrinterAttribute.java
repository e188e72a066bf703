package com.papercut.server.lang;

/**
 * One attribute of a printer or device.
 */
public interface PrinterAttribute {
}
