/*
 * Names the top-level WSD scanner elements as QNames built from a prefixed string such as
 * "wscn:ScannerStatus", or "xmlns:VendorSection", so the prefix is part of the local part.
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

	ScannerElement(final String name, final String prefix) {
		qName = new QName(prefix + ":" + name);
	}

	ScannerElement(final String name) {
		this(name, WSCN_PREFIX);
	}

	public QName getQName() {
		return qName;
	}
}
