package com.papercut.server.lang.device.session;

/**
 * Encodes vendor ids and keys the way they are stored in the vendor key list.
 */
public interface VendorKeyEncoder {

    String encode(String value);
}
