/*
 * Lists three states for MDS support: enabled, disabled, or not supported.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

public enum ToshibaMdsSupport {

    ENABLED, DISABLED, NOT_SUPPORTED;
}
