/*
 * Holds one scan job's log record and copies it into a PastPrintEvent as a scan counted by sent
 * pages. updatePastPrintEvent runs the base update first, then overwrites the job type, document
 * name and page counts with values from this record.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.ext.device.ExtDeviceUtils;

import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanJobLog extends JobLog {
	private static final Logger logger = LoggerFactory.getLogger(ScanJobLog.class);
	private final String _scanTo;
	private final String _resolution;
	private final String _colorMode;
	private final int _numSendPages;
	private final String _destination;
	
	public ScanJobLog (boolean duplex, String pageSize, int result, String scanTo, String resolution, String colorMode, int numSendPage, String destination) {
		super(duplex, pageSize, result);
		_scanTo = scanTo;
		_resolution = resolution;
		_colorMode = colorMode;
		_numSendPages = numSendPage;
		_destination = destination;
	}
	
	/**
	 * For a scan, the total is the number of pages sent.
	 */
	@Override
	public int getTotalPages() {
		return _numSendPages;
	}

	public String getScanTo() {
		return _scanTo;
	}

	public String getResolution() {
		return _resolution;
	}

	public String getColorMode() {
		return _colorMode;
	}

	public int getNumSendPages() {
		return _numSendPages;
	}
	
	public String getDestination() {
		return _destination;
	}
	
	@Override
	public void updatePastPrintEvent(PastPrintEvent ppe) {
		// Runs first so that the scan values set below win over anything the base method sets on
		// the same fields.
		super.updatePastPrintEvent(ppe);
		
		ppe.setJobType(PrintJobType.SCAN);
		String destination = getDestination();
		// The match ignores case, so "UNSUPPORTED" is also cleared and the document name is built
		// from an empty destination.
		if ("Unsupported".equalsIgnoreCase(destination)) {
			logger.debug("Clearing scan job destination of \"Unsupported\"");
			destination = "";
		}
		ppe.setDocumentName(ExtDeviceUtils.getScanDocumentName(destination));
		ppe.setTotalPages(getNumSendPages());
		// Only a color mode of "Color", in any case, counts the sent pages as color. For example,
		// "COLOR" with 5 sent pages gives 5 total and 5 color pages, while "Mono" sets only the
		// total of 5.
		if ("Color".equalsIgnoreCase(getColorMode())) {
			ppe.setTotalColorPages(getNumSendPages());
		}
	}
	
	@Override
	public String toString() {
		return "JobLog <SCAN>: duplex = " + isDuplex() +
			   ", pageSize = " + getPageSize() +
			   ", result = " + getResult() +
			   ", scan to = " + getScanTo() +
			   ", resolution = " + getResolution() +
			   ", color mode = " + getColorMode() +
			   ", number of sent pages = " + getNumSendPages() +
			   ", destination = " + getDestination();
	}
}
