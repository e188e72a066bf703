/*
 * Fixed QNames for scanner elements. The single-argument QName constructor stores the whole
 * "prefix:name" string as the local part with no namespace URI, e.g. "wscn:ScannerStatus".
 * VENDOR_SECTION uses "xmlns" as its prefix.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import javax.xml.namespace.QName;

public enum ScannerElement {

    SCANNER_DESCRIPTION("ScannerDescription"),
    SCANNER_CONFIGURATION("ScannerConfiguration"),
    SCANNER_STATUS("ScannerStatus"),
    DEFAULT_SCAN_TICKET("DefaultScanTicket"),
    VENDOR_SECTION("VendorSection", "xmlns");

    private static final String WSCN_PREFIX = "wscn";

    private final QName qName;

    private ScannerElement(final String name, final String prefix) {
        this.qName = new QName(prefix + ":" + name);
    }

    private ScannerElement(final String name) {
        this(name, WSCN_PREFIX);
    }

    public QName getQName() {
        return qName;
    }

}
