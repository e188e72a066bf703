package com.papercut.server.lang.scan;

/**
 * Delivery types of scan actions. The constant names are the type names stored and sent to
 * devices.
 */
public enum ScanActionType {
    email_to,
    email_cc,
    email_bcc,
    email_my,
    fax_fixed,
    fax_manual,
    folder_any,
    folder_my,
    cloud,
    bin
}
