/*
 * Records the details of a single print job: time, user, printer, page counts, paper, client, and
 * optional cost and shared-account overrides. buildFromMap builds one from a string map with keys
 * such as "total-pages", converting and checking each entry. It throws IllegalArgumentException on
 * the first bad date, number or job type. Most accessors and toString synchronize on the instance.
 * toString reads the values back through the getters to print a compact summary that leaves out
 * blank, zero or null optional values.
 */
package com.papercut.server.lang;

import biz.brarorex.pcng.util.ObjectUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastPrintEvent {

	private static final Logger logger = LoggerFactory.getLogger(PastPrintEvent.class);

	/**
	 * Null until set; buildFromMap leaves it null when "event-time" is absent or blank.
	 */
	private Date _eventTime;
	private String _associatedUser = "";
	/**
	 * The defaults PRINT here and 1 for copies stay in place whenever buildFromMap gets no value
	 * for that key.
	 */
	private PrintJobType _jobType = PrintJobType.PRINT;
	/**
	 * Null by default; toString prints it only when it is not blank.
	 */
	private String _jobID;
	private String _printerName = "";
	private String _serverName = "";
	private int _totalPages;
	private int _totalColorPages;
	private int _copies = 1;
	private boolean _grayScale;
	private boolean _duplex;
	private String _paperSizeName = "";
	private int _paperHeightMM;
	private int _paperWidthMM;
	private String _documentName = "";
	private boolean _invoice;
	private String _comment;
	private int _documentSizeKB;
	private String _printerLanguage = "";
	private String _clientMachine = "";
	private String _clientIP = "";
	private int _statusCode = 0;
	
	/**
	 * Both overrides stay null unless supplied, and null means no override; toString skips them
	 * while they are null.
	 */
	private Double _overrideCost;
	private Long _overrideSharedAccountId;

	public PastPrintEvent() {
	}

	public synchronized Date getEventTime() {
		return _eventTime;
	}

	public synchronized void setEventTime(Date eventTime) {
		_eventTime = eventTime;
	}

	/**
	 * Sets the event time to the given entry time, or to the current time if
	 * the entry time differs from it by more than one hour.
	 * @param entryTime
	 */
	public synchronized void setEventTimeWithCorrection(Date entryTime) {
		// The gap is 3,600,000 ms and the check is inclusive. An entry 30 minutes old differs by
		// 1,800,000 ms and is kept; an entry 90 minutes ahead differs by 5,400,000 ms and is
		// replaced by now.
		final long DATEGAP = 1000*60*60;  // 1 hour
		Date now = new Date();
		
		long nowMillis = now.getTime();
		// A null entryTime throws NullPointerException here, before any time is set.
		long entryMillis = entryTime.getTime();
		// if the entryTime is within one hour of current time, then use it
		if (Math.abs(nowMillis - entryMillis) <= DATEGAP) {
			logger.debug("Using given entry time for log. entry time: {} versus time now: {}", entryTime, now);
			setEventTime(entryTime);
		} else {
			// else use current time
			logger.debug("Using current event time for log because entry time is too different. entry time: {} versus time now: {}", entryTime, now);
			setEventTime(now);
		}
	}

	public synchronized String getAssociatedUser() {
		return _associatedUser;
	}

	public synchronized void setAssociatedUser(String associatedUser) {
		_associatedUser = associatedUser;
	}

	public synchronized PrintJobType getJobType() {
		return _jobType;
	}

	public synchronized void setJobType(PrintJobType jobType) {
		_jobType = jobType;
	}

	public synchronized String getJobID() {
		return _jobID;
	}

	public synchronized void setJobID(String jobID) {
		_jobID = jobID;
	}

	public synchronized String getPrinterName() {
		return _printerName;
	}

	public synchronized void setPrinterName(String printerName) {
		_printerName = printerName;
	}

	public synchronized String getServerName() {
		return _serverName;
	}

	public synchronized void setServerName(String serverName) {
		_serverName = serverName;
	}

	public synchronized int getTotalPages() {
		return _totalPages;
	}

	public synchronized void setTotalPages(int totalPages) {
		_totalPages = totalPages;
	}

	public synchronized int getTotalColorPages() {
		return _totalColorPages;
	}

	public synchronized void setTotalColorPages(int totalColorPages) {
		_totalColorPages = totalColorPages;
	}

	public synchronized int getCopies() {
		return _copies;
	}

	public synchronized void setCopies(int copies) {
		_copies = copies;
	}

	public synchronized boolean isGrayScale() {
		return _grayScale;
	}

	public synchronized void setGrayScale(boolean grayScale) {
		_grayScale = grayScale;
	}

	public synchronized boolean isDuplex() {
		return _duplex;
	}

	public synchronized void setDuplex(boolean duplex) {
		_duplex = duplex;
	}

	public synchronized String getPaperSizeName() {
		return _paperSizeName;
	}

	public synchronized void setPaperSizeName(String paperSizeName) {
		_paperSizeName = paperSizeName;
	}

	public synchronized int getPaperHeightMM() {
		return _paperHeightMM;
	}

	public synchronized void setPaperHeightMM(int paperHeightMM) {
		_paperHeightMM = paperHeightMM;
	}

	public synchronized int getPaperWidthMM() {
		return _paperWidthMM;
	}

	public synchronized void setPaperWidthMM(int paperWidthMM) {
		_paperWidthMM = paperWidthMM;
	}

	public synchronized String getDocumentName() {
		return _documentName;
	}

	public synchronized void setDocumentName(String documentName) {
		_documentName = documentName;
	}

	public synchronized boolean isInvoice() {
		return _invoice;
	}

	public synchronized void setInvoice(boolean invoice) {
		_invoice = invoice;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public synchronized int getDocumentSizeKB() {
		return _documentSizeKB;
	}

	public synchronized void setDocumentSizeKB(int documentSizeKB) {
		_documentSizeKB = documentSizeKB;
	}

	public synchronized String getPrinterLanguage() {
		return _printerLanguage;
	}

	public synchronized void setPrinterLanguage(String printerLanguage) {
		_printerLanguage = printerLanguage;
	}

	public String getClientMachine() {
		return _clientMachine;
	}

	public void setClientMachine(String clientMachine) {
		_clientMachine = clientMachine;
	}

	public String getClientIP() {
		return _clientIP;
	}

	public void setClientIP(String clientIP) {
		_clientIP = clientIP;
	}

	/**
	 * @return the statusCode
	 */
	public synchronized int getStatusCode() {
		return _statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public synchronized void setStatusCode(int statusCode) {
		_statusCode = statusCode;
	}

	/**
	 * @return the overrideCost
	 */
	public synchronized Double getOverrideCost() {
		return _overrideCost;
	}

	/**
	 * @param overrideCost the overrideCost to set
	 */
	public synchronized void setOverrideCost(Double overrideCost) {
		_overrideCost = overrideCost;
	}

	/**
	 * @return the overrideSharedAccountId
	 */
	public synchronized Long getOverrideSharedAccountId() {
		return _overrideSharedAccountId;
	}

	/**
	 * @param overrideSharedAccountId the overrideSharedAccountId to set
	 */
	public synchronized void setOverrideSharedAccountId(Long overrideSharedAccountId) {
		_overrideSharedAccountId = overrideSharedAccountId;
	}

	/**
	 * Builds a {@link PastPrintEvent} from a map.
	 * <p>
	 * 
	 * @param ed the map to convert to a {@link PastPrintEvent}
	 * @return a {@link PastPrintEvent} object
	 */
	public static PastPrintEvent buildFromMap(Map<String,String> ed) throws IllegalArgumentException {
		// Starts from the field defaults, but the string setters below take ed.get directly. An
		// absent key such as "printer" therefore replaces the "" default with null.
		PastPrintEvent ppe = new PastPrintEvent();

		// A null map yields an all-default event rather than an error.
		if (ed == null) {
			return ppe;
		}

		// Parses the event time
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		
		// event-time = yyyyMMdd'T'HHmmss, optionally followed by "Z"
		String eventTimeStr = ed.get("event-time");
		// The pattern has no zone field, so a trailing Z is stripped and the rest is parsed in the
		// JVM default time zone. The formatter is created per call because SimpleDateFormat keeps
		// mutable state.
		if (StringUtils.isNotBlank(eventTimeStr)) {
			eventTimeStr = StringUtils.removeEnd(eventTimeStr, "Z");
			try {
				ppe.setEventTime(sdf.parse(eventTimeStr));
			} catch (ParseException pe) {
				throw new IllegalArgumentException("Invalid value for 'time': " + eventTimeStr + " (" + pe.getMessage() + ")");
			}
		}

		// job-id
		ppe.setJobID(ed.get("job-id"));
		
		// job-type = name of a PrintJobType (case-insensitive)
		String jobTypeStr = ed.get("job-type");
		if (StringUtils.isNotBlank(jobTypeStr)) {
			// Upper-casing with Locale.US makes "print" match PRINT whatever the default locale,
			// which avoids Turkish-style case mapping of i.
			PrintJobType jobType = PrintJobType.getEnum(jobTypeStr.toUpperCase(Locale.US));
			// An unknown name comes back as null and is rejected rather than silently left as
			// PRINT.
			if (jobType == null) {
				throw new IllegalArgumentException("Invalid value for 'job-type': " + jobTypeStr);
			}
			ppe.setJobType(jobType);
		}

		// server = string
		ppe.setServerName(ed.get("server"));

		// printer = string
		ppe.setPrinterName(ed.get("printer"));

		// document-name = string
		ppe.setDocumentName(ed.get("document-name"));

		// document-size-kb = integer (KB)
		String documentSizeKBStr = ed.get("document-size-kb");
		if (StringUtils.isNotBlank(documentSizeKBStr)) {
			try {
				// Integer.valueOf rejects surrounding whitespace and values beyond int range. "
				// 12" and "3000000000" both pass isNotBlank but fail here and become
				// IllegalArgumentException. The same rule applies to the other integer fields
				// below.
				ppe.setDocumentSizeKB(Integer.valueOf(documentSizeKBStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'document-size-kb': " + documentSizeKBStr);
			}
		}

		// client-machine = string
		ppe.setClientMachine(ed.get("client-machine"));

		// client-ip = string
		ppe.setClientIP(ed.get("client-ip"));

		// user = string
		ppe.setAssociatedUser(ed.get("user"));

		// total-pages = integer
		String totalPagesStr = ed.get("total-pages");
		if (StringUtils.isNotBlank(totalPagesStr)) {
			try {
				ppe.setTotalPages(Integer.valueOf(totalPagesStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'total-pages': " + totalPagesStr);
			}
		}

		// total-color-pages = integer
		String totalColorPagesStr = ed.get("total-color-pages");
		if (StringUtils.isNotBlank(totalColorPagesStr)) {
			try {
				ppe.setTotalColorPages(Integer.valueOf(totalColorPagesStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'total-color-pages': " + totalColorPagesStr);
			}
		}

		// copies = integer
		String copiesStr = ed.get("copies");
		if (StringUtils.isNotBlank(copiesStr)) {
			try {
				ppe.setCopies(Integer.valueOf(copiesStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'copies': " + copiesStr);
			}
		}
		
		// override-cost = decimal number
		String overrideCostStr = ed.get("override-cost");
		if (StringUtils.isNotBlank(overrideCostStr)) {
			try {
				// Double.valueOf accepts forms like "2.50" or "1e2" (giving 100.0), and
				// surrounding whitespace is allowed.
				ppe.setOverrideCost(Double.valueOf(overrideCostStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'override-cost': " + overrideCostStr);
			}
		}

		// override-shared-account-id = long integer
		String overrideSharedAccountIdStr = ed.get("override-shared-account-id");
		if (StringUtils.isNotBlank(overrideSharedAccountIdStr)) {
			try {
				ppe.setOverrideSharedAccountId(Long.valueOf(overrideSharedAccountIdStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'shared-account-id': " + overrideSharedAccountIdStr);
			}
		}

		// duplex = boolean
		ppe.setDuplex(BooleanUtils.toBoolean(ed.get("duplex")));

		// grayscale = boolean
		ppe.setGrayScale(BooleanUtils.toBoolean(ed.get("grayscale")));
		
		// paper-size-name = string
		ppe.setPaperSizeName(ed.get("paper-size-name"));

		// paper-width-mm = integer
		String paperWidthMMStr = ed.get("paper-width-mm");
		if (StringUtils.isNotBlank(paperWidthMMStr)) {
			try {
				ppe.setPaperWidthMM(Integer.valueOf(paperWidthMMStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'paper-width-mm': " + paperWidthMMStr);
			}
		}
		
		// paper-height-mm = integer
		String paperHeightMMStr = ed.get("paper-height-mm");
		if (StringUtils.isNotBlank(paperHeightMMStr)) {
			try {
				ppe.setPaperHeightMM(Integer.valueOf(paperHeightMMStr));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid value for 'paper-height-mm': " + paperHeightMMStr);
			}
		}
		
		// invoice = boolean
		ppe.setInvoice(BooleanUtils.toBoolean(ed.get("invoice")));
		
		// comment = string
		ppe.setComment(ed.get("comment"));

		// Any invalid field throws before this point, so callers never receive a partly filled
		// event.
		return ppe;
	}

	@Override
	public synchronized String toString() {
		// The getters take the same monitor again, which Java's reentrant locks allow, so the
		// whole summary is built under the instance lock.
		ToStringBuilder tsb = ObjectUtils
				.createToStringBuilder(this);
		
		// Labels differ from the map keys ("time", "paper-width", "override-account-id"), so this
		// output is not valid input for buildFromMap.
		tsb.append("time", getEventTime());

		if (StringUtils.isNotBlank(getJobID())) {
			tsb.append("job-id", getJobID());
		}
		
		tsb.append("job-type", getJobType())
				.append("server", getServerName())
				.append("printer", getPrinterName())
				.append("user", getAssociatedUser())
				.append("total-pages", getTotalPages())
				.append("total-color-pages", getTotalColorPages());
		
		// Copies appear only when positive; with the default of 1 they are normally shown.
		if (getCopies() > 0) {
			tsb.append("copies", getCopies());
		}

		if (StringUtils.isNotBlank(getClientMachine())) {
			tsb.append("client-machine", getClientMachine());
		}
		
		if (StringUtils.isNotBlank(getClientIP())) {
			tsb.append("client-ip", getClientIP());
		}
		
		if (getOverrideCost() != null) {
			tsb.append("override-cost", getOverrideCost());
		}
		
		if (getOverrideSharedAccountId() != null) {
			tsb.append("override-account-id", getOverrideSharedAccountId());
		}
		
		tsb.append("duplex", isDuplex())
				.append("grayscale", isGrayScale())
				.append("paper-size-name", getPaperSizeName());
		
		// Zero width, height or document size is treated as unknown and omitted.
		if (getPaperWidthMM() > 0) {
			tsb.append("paper-width", getPaperWidthMM());
		}
		
		if (getPaperHeightMM() > 0) {
			tsb.append("paper-height", getPaperHeightMM());
		}
		
		tsb.append("document-name", getDocumentName());
		
		if (getDocumentSizeKB() > 0) {
			tsb.append("document-size", getDocumentSizeKB());
		}
		
		tsb.append("invoice", isInvoice());

		if (StringUtils.isNotBlank(getComment())) {
			tsb.append("comment", getComment());
		}		

		return tsb.toString();
	}

}
