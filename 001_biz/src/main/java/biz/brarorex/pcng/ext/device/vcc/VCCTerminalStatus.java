/*
 * Decodes the comma-separated data of a status response into a termination status, eight page
 * counts and a signed escrow value. The first char is the termination code, and the fields from
 * index 2 up to the escrow field are page counts. Ten commas mean an eleventh trailing field that
 * gives the sign. The no-argument constructor leaves the termination status null.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCCTerminalStatus {

	private static final Logger logger = LoggerFactory.getLogger(VCCTerminalStatus.class);

	// The pagecount array holds the 8 values returned in the data from the get status command
	private VCCProtocol.ControllerTerminationStatus _terminationStatus;
	/**
	 * Eight entries; the constructors and setPageCounts replace the whole array.
	 */
	private int[] _pageCounts;
	private int _escrowUnitsRemaining;

	public VCCTerminalStatus() {
		_pageCounts = new int[8];
		_escrowUnitsRemaining = 0;
	}

	public VCCTerminalStatus(VCCResponse response) {
		if (!response.isAck()) {
			throw new VCCProtocolException("Unable to get terminal status.");
		}
		String data = response.getDataAsString();
		// Find the last comma
		int lastCommaIndex = data.lastIndexOf(',');
		boolean isNegative = false;
		int commaCount = StringUtils.countMatches(data, ",");

		// Example: "2,1,0,0,0,0,0,0,0,150,0" has ten commas, and its sign field "0" turns escrow
		// 150 into -150. Data with nine commas has no sign field, and any sign other than "0"
		// keeps the value positive.
		if (commaCount == 10) {
			// An extra trailing field holds the sign of the escrow value ("0" means negative)
			String signStr = data.substring(lastCommaIndex + 1);
			isNegative = signStr.equals("0");
			data = data.substring(0, lastCommaIndex);
			lastCommaIndex = data.lastIndexOf(',');
		}

		String remainingEscrowStr = data.substring(lastCommaIndex + 1);
		int escrowRemaining;
		try {
			escrowRemaining = Integer.parseInt(remainingEscrowStr);
		}
		catch (NumberFormatException nfe) {
			throw new VCCProtocolException("Invalid escow value: " + remainingEscrowStr);
		}
		// Starting at index 2 skips the one-char code and its comma; the escrow field is cut off
		// at lastCommaIndex.
		String[] pageCountStrs = data.substring(2, lastCommaIndex).split(",");
		if (pageCountStrs.length != 8) {
			throw new VCCProtocolException("Expected 8 page count values, got " + pageCountStrs.length);
		}
		int[] pageCounts = new int[pageCountStrs.length];
		for (int i = 0; i < pageCountStrs.length; i++) {
			String val = pageCountStrs[i];
			try {
				pageCounts[i] = Integer.parseInt(val);
			}
			catch (NumberFormatException nfe) {
				throw new VCCProtocolException("Invalid page count value: " + val);
			}
		}
		// Set only after all numbers parse; an unknown code char throws here.
		setTerminationStatus(VCCProtocol.ControllerTerminationStatus.getStatusFromCode(data.charAt(0)));
		setPageCounts(pageCounts);
		// Apply the sign field if one was sent
		setEscrowUnitsRemaining(escrowRemaining * (isNegative ? -1 : 1));

		if (logger.isDebugEnabled()) {
			logger.debug("Status: " + this);
		}
	}
	
	public int getEscrowUnitsRemaining() {
		return _escrowUnitsRemaining;
	}

	public void setEscrowUnitsRemaining(int escrowUnitsRemaining) {
		this._escrowUnitsRemaining = escrowUnitsRemaining;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show in this object.
	 */
	public int[] getPageCounts() {
		return _pageCounts;
	}

	public void setPageCounts(int[] pageCounts) {
		this._pageCounts = pageCounts;
	}

	public VCCProtocol.ControllerTerminationStatus getTerminationStatus() {
		return _terminationStatus;
	}

	public void setTerminationStatus(VCCProtocol.ControllerTerminationStatus terminationStatus) {
		this._terminationStatus = terminationStatus;
	}

	public String toString() {
		String pageCountStr;
		// Joins the counts with commas, and prints "null" when no array is set.
		if (_pageCounts == null) {
			pageCountStr = "null";
		}
		else {
			StringBuilder sb = new StringBuilder(100);
			for (int i = 0; i < _pageCounts.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(_pageCounts[i]);
			}
			pageCountStr = sb.toString();
		}

		return ObjectUtils.createToStringBuilder(this)
				.append("termStatus", _terminationStatus)
				.append("escrowUnitsRemaining", _escrowUnitsRemaining)
				.append("pageCounts", pageCountStr).toString();
	}
}
