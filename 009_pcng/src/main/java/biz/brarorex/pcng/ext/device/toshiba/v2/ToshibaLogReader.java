/*
 * Pulls one batch of a Toshiba device's operation log through ToshibaSoapOutbound and turns its
 * job entries into ToshibaPastPrintEvent records. getJobLog requests the entries after the last
 * seen log id and wraps every parsed entry in an OrderedEvent holding its log id and registered
 * time. Scan, copy, qualifying print and successful fax entries also get a filled past print
 * event; the other entries carry only their id so that the batch's highest id still advances. Scan
 * entries are joined to mail connector entries by workflow id to build the document name, and
 * paper sizes go through a static table with a locale-dependent default.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import biz.brarorex.pcng.domain.PrintJobType;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.toshibatec.e_studio.common.AccessTypeNameType;
import jp.co.toshibatec.e_studio.common.BasicInfoType;
import jp.co.toshibatec.e_studio.common.StringListType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ConnectorLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.LogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintCountType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintInfoType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ScanLogEntryType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the operation logs of a Toshiba device and converts the job entries into past print events.
 */
public class ToshibaLogReader {
	private static final Logger logger = LoggerFactory
			.getLogger(ToshibaLogReader.class);

	/**
	 * Source of each log batch, and of the device hostname used in the log messages.
	 */
	private final ToshibaSoapOutbound _soapOutbound;

	public ToshibaLogReader(final ToshibaSoapOutbound soapOutbound) {
		_soapOutbound = soapOutbound;
	}

	/**
	 * Past print event carrying the Toshiba workflow id and whether it was a WS scan.
	 */
	public static class ToshibaPastPrintEvent extends PastPrintEvent {
		private String _workflowId;
		/**
		 * Starts false and is only ever raised by setIsWSScan; nothing clears it.
		 */
		private boolean _isWSScan;

		public ToshibaPastPrintEvent() {
		}

		public String getWorkflowId() {
			return _workflowId;
		}

		public void setWorkflowId(String _workflowId) {
			this._workflowId = _workflowId;
		}

		public void setIsWSScan() {
			_isWSScan = true;
		}

		public boolean isWSScan() {
			return _isWSScan;
		}
	}

	/**
	 * Pairs a log entry's position (id and registered time) with an optional past print event.
	 * getJobLog uses every OrderedEvent for the highest and lowest id, but returns only those
	 * whose event is non-null.
	 */
	private static class OrderedEvent {
		private ToshibaPastPrintEvent _ppe;
		private int _id;
		private Date _registeredTime;
		private String _errorCode;

		public synchronized String getErrorCode() {
			return _errorCode;
		}

		public synchronized void setErrorCode(String _errorCode) {
			this._errorCode = _errorCode;
		}

		/**
		 * A false flag leaves _ppe null, which marks an id-only entry; the id stays -1 until
		 * updateEventWithOrder copies it from the log entry.
		 */
		public OrderedEvent(boolean hasPastPrintEvent) {
			_ppe = (hasPastPrintEvent) ? new ToshibaPastPrintEvent() : null;
			_id = -1;
			_registeredTime = null;
		}

		public ToshibaPastPrintEvent getPastPrintEvent() {
			return _ppe;
		}

		public int getId() {
			return _id;
		}

		public void setId(int id) {
			_id = id;
		}

		public Date getRegisteredTime() {
			return _registeredTime;
		}

		public void setRegisteredTime(Date registeredTime) {
			_registeredTime = registeredTime;
		}

		/**
		 * Used in the debug lines that report what each getEventFor method returned.
		 */
		@Override
		public synchronized String toString() {
			return ObjectUtils.createToStringBuilder(this)
					.append("past-print-event", getPastPrintEvent())
					.append("id", getId())
					.append("registered-time", getRegisteredTime())
					.append("error-code", getErrorCode()).toString();
		}
	}

	/**
	 * Maps Toshiba paper size names (including rotated "-R" variants) to PaperCut paper sizes.
	 */
	private final static Map<String, PaperSizeEnum> TOSHIBA_PAGE_SIZE_DECODER = new HashMap<String, PaperSizeEnum>();
	static {
		// Keys are matched exactly and case-sensitively, so a spelling not listed here falls to
		// the default in getPaperCutPaperSizeName. Rotated "-R" names and several aliases collapse
		// to one size, e.g. "Postcard" and "Postcard-R" both give A6.
		TOSHIBA_PAGE_SIZE_DECODER.put("Custom", PaperSizeEnum.CUSTOM);
		TOSHIBA_PAGE_SIZE_DECODER.put("A3", PaperSizeEnum.A3);
		TOSHIBA_PAGE_SIZE_DECODER.put("A3-R", PaperSizeEnum.A3);
		TOSHIBA_PAGE_SIZE_DECODER.put("A4", PaperSizeEnum.A4);
		TOSHIBA_PAGE_SIZE_DECODER.put("A4-R", PaperSizeEnum.A4);
		TOSHIBA_PAGE_SIZE_DECODER.put("A5", PaperSizeEnum.A5);
		TOSHIBA_PAGE_SIZE_DECODER.put("A5-R", PaperSizeEnum.A5);
		TOSHIBA_PAGE_SIZE_DECODER.put("A6", PaperSizeEnum.A6);
		TOSHIBA_PAGE_SIZE_DECODER.put("A6-R", PaperSizeEnum.A6);
		TOSHIBA_PAGE_SIZE_DECODER.put("B4", PaperSizeEnum.B4);
		TOSHIBA_PAGE_SIZE_DECODER.put("B4-R", PaperSizeEnum.B4);
		TOSHIBA_PAGE_SIZE_DECODER.put("B5", PaperSizeEnum.B5);
		TOSHIBA_PAGE_SIZE_DECODER.put("B5-R", PaperSizeEnum.B5);
		TOSHIBA_PAGE_SIZE_DECODER.put("FOLIO", PaperSizeEnum.FOLIO);
		TOSHIBA_PAGE_SIZE_DECODER.put("FOLIO-R", PaperSizeEnum.FOLIO);
		TOSHIBA_PAGE_SIZE_DECODER.put("LEDGER", PaperSizeEnum.SIZE_11X17);
		TOSHIBA_PAGE_SIZE_DECODER.put("LEDGER-R", PaperSizeEnum.SIZE_11X17);
		TOSHIBA_PAGE_SIZE_DECODER.put("LEGAL", PaperSizeEnum.LEGAL);
		TOSHIBA_PAGE_SIZE_DECODER.put("LEGAL-R", PaperSizeEnum.LEGAL);
		TOSHIBA_PAGE_SIZE_DECODER.put("13inchLEGAL-R", PaperSizeEnum.FOOLSCAP);
		TOSHIBA_PAGE_SIZE_DECODER.put("LETTER", PaperSizeEnum.LETTER);
		TOSHIBA_PAGE_SIZE_DECODER.put("LETTER-R", PaperSizeEnum.LETTER);
		TOSHIBA_PAGE_SIZE_DECODER.put("STATEMENT", PaperSizeEnum.STATEMENT);
		TOSHIBA_PAGE_SIZE_DECODER.put("STATEMENT-R", PaperSizeEnum.STATEMENT);
		TOSHIBA_PAGE_SIZE_DECODER.put("8.5SQ", PaperSizeEnum.EXECUTIVE);
		TOSHIBA_PAGE_SIZE_DECODER.put("8K", PaperSizeEnum.SIZE_8K);
		TOSHIBA_PAGE_SIZE_DECODER.put("8K-R", PaperSizeEnum.SIZE_8K);
		TOSHIBA_PAGE_SIZE_DECODER.put("16K", PaperSizeEnum.SIZE_16K);
		TOSHIBA_PAGE_SIZE_DECODER.put("16K-R", PaperSizeEnum.SIZE_16K);
		TOSHIBA_PAGE_SIZE_DECODER.put("Postcard", PaperSizeEnum.A6);
		TOSHIBA_PAGE_SIZE_DECODER.put("Postcard-R", PaperSizeEnum.A6);
		TOSHIBA_PAGE_SIZE_DECODER.put("SRA3", PaperSizeEnum.SRA3);
		TOSHIBA_PAGE_SIZE_DECODER.put("SRA3-R", PaperSizeEnum.SRA3);
		TOSHIBA_PAGE_SIZE_DECODER.put("A3Wide", PaperSizeEnum.SRA3);
		TOSHIBA_PAGE_SIZE_DECODER.put("A3Wide-R", PaperSizeEnum.SRA3);
		TOSHIBA_PAGE_SIZE_DECODER.put("LEDGERWide", PaperSizeEnum.SIZE_12X18);
		TOSHIBA_PAGE_SIZE_DECODER.put("LEDGERWide-R", PaperSizeEnum.SIZE_12X18);
		TOSHIBA_PAGE_SIZE_DECODER.put("320x460mm", PaperSizeEnum.SRA3);
		TOSHIBA_PAGE_SIZE_DECODER.put("320x460mm-R", PaperSizeEnum.SRA3);
		TOSHIBA_PAGE_SIZE_DECODER.put("13x19inch-R", PaperSizeEnum.SIZE_13X19);
	}

	/**
	 * Looks the device name up in the table and returns the PaperCut size name. A missing or
	 * unknown name falls back to Letter when the default locale's country is the US or Canada,
	 * otherwise A4, and is logged as an error; e.g. "A4-R" gives the A4 name, and an unlisted name
	 * under a German locale also gives A4.
	 */
	private static String getPaperCutPaperSizeName(String toshibaPaperSize) {
		PaperSizeEnum paperSize = TOSHIBA_PAGE_SIZE_DECODER
				.get(toshibaPaperSize);
		if (paperSize == null) {
			Locale locale = Locale.getDefault();
			if (locale.getCountry().equals(Locale.US.getCountry())
					|| locale.getCountry().equals(Locale.CANADA.getCountry())) {
				paperSize = PaperSizeEnum.LETTER;
			} else {
				paperSize = PaperSizeEnum.A4;
			}
			logger.error("Unknown Toshiba paper size '" + toshibaPaperSize
					+ "', using default: " + paperSize.getName());
		}
		return paperSize.getName();
	}

	private static boolean isColor(String colorMode) {
		// Case-insensitive substring test; commons-lang returns false for a null mode, so a
		// missing colour mode counts as grayscale.
		return StringUtils.containsIgnoreCase(colorMode, "Color");
	}

	private static boolean isDuplex(String duplexMode) {
		// Case-insensitive substring test, so any mode containing "duplex" counts; null gives
		// false and so simplex.
		return StringUtils.containsIgnoreCase(duplexMode, "Duplex");
	}

	/**
	 * Every event path calls this, so each OrderedEvent ends up with the entry's id and registered
	 * time whether or not it carries a past print event.
	 */
	private static void updateEventWithOrder(OperationLogEntryType entry,
			OrderedEvent event) {
		event.setId(entry.getId());
		event.setRegisteredTime(ToshibaUtils
				.xmlGregorianCalendarToDate(entry.getRegisteredTime()));
	}

	/**
	 * Fills the fields shared by scan, copy, print and fax entries. The event must have been built
	 * with a past print event, since ppe is used without a null check. Later type-specific steps
	 * may overwrite what is set here, such as the page count.
	 */
	private void updateEventWithJobLogEntry(JobLogEntryType entry,
			OrderedEvent event) {
		updateEventWithOrder(entry, event);

		ToshibaPastPrintEvent ppe = event.getPastPrintEvent();
		ppe.setEventTimeWithCorrection(entry.getRegisteredTime()
				.toGregorianCalendar().getTime());
		// Job id is the log id zero-padded to ten characters, e.g. id 4321 becomes "0000004321".
		ppe.setJobID(StringUtils.leftPad(String.valueOf(event.getId()), 10,
				'0'));

		AccessTypeNameType accessType = entry.getAccessType();
		// workflowId used to correlate scan & email logs
		ppe.setWorkflowId(entry.getWorkflowId());
		BasicInfoType basicInfo = entry.getBasicInfo();
		if (basicInfo == null) {
			logger.debug("basicInfo == null");
		} else {
			logger.debug("user = " + basicInfo.getUserName());
			ppe.setAssociatedUser(basicInfo.getUserName());
			// A non-"ok" status only records the error code here; the scan loop in getJobLog is
			// what drops such entries.
			if (!"ok".equalsIgnoreCase(basicInfo.getStatus())) {
				event.setErrorCode(basicInfo.getStatusCode());
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Processing log entry with accessType: " + accessType
					+ ", workflow id " + entry.getWorkflowId() + ", user: "
					+ ppe.getAssociatedUser() + ", originalPages: "
					+ entry.getOriginalPages());
		}

		// Original page count; for copy and print entries updateEventWithCopyLogEntry replaces it
		// with printed or summed pages.
		if (entry.getOriginalPages() != null) {
			ppe.setTotalPages(entry.getOriginalPages());
		}
		// Only the first item of the size and colour lists is used.
		if (entry.getOriginalSize() != null) {
			logger.debug(" originalSize="
					+ entry.getOriginalSize().getItem().get(0));
			ppe.setPaperSizeName(getPaperCutPaperSizeName(entry
					.getOriginalSize().getItem().get(0)));
		}
		if (entry.getColorMode() != null) {
			String colorMode = entry.getColorMode().getItem().get(0);
			boolean grayScale = !isColor(colorMode);
			logger.debug(" colorMode='' => Grayscale = " + grayScale);
			ppe.setGrayScale(grayScale);
		}
	}

	/**
	 * Handles copy entries and, through the same type, print entries. Copies and pages come from
	 * sets and printed pages first; a non-empty print count list then overrides pages, colour
	 * pages, grayscale, paper size and duplex.
	 */
	private static void updateEventWithCopyLogEntry(CopyLogEntryType entry,
			OrderedEvent event) {
		PastPrintEvent ppe = event.getPastPrintEvent();

		ppe.setCopies(entry.getSets());
		ppe.setTotalPages(entry.getPrintedPages());

		if (entry.getPaperSize() != null) {
			logger.debug("Paper size = '" + entry.getPaperSize().getItem().get(0) + "'");
			ppe.setPaperSizeName(getPaperCutPaperSizeName(entry.getPaperSize().getItem().get(0)));
		}
		if (entry.getDuplexMode() != null) {
			logger.debug("    Duplex = '" + entry.getDuplexMode().getItem().get(0) + "'");
			ppe.setDuplex(isDuplex(entry.getDuplexMode().getItem().get(0)));
		}

		// Page totals are summed over all print counts; paper size and duplex
		// come from the first print count that has print info.
		List<PrintCountType> printCountList = entry.getPrintCountList().getPrintCount();
		int totalPages = 0, totalColorPages = 0;

		boolean gotDocLevelParams = false;

		logger.debug("printCountList size=" + printCountList.size());
		// With an empty list the entry-level pages, paper size and duplex stand, and grayscale
		// keeps whatever the job entry's colour mode gave. Example: counts of 3 colour pages, 5
		// mono pages and 2 pages without print info give 10 total pages, 3 colour pages and
		// grayscale false.
		if (printCountList.size() > 0) {
			for (PrintCountType printCount : printCountList) {
				logger.debug("  partial pages=" + printCount.getPages());
				totalPages += printCount.getPages();

				PrintInfoType printInfo = printCount.getPrintInfo();
				// A count without print info still adds its pages to the total, but cannot add
				// colour pages or supply paper size and duplex.
				if (printInfo == null) {
					logger.debug("printInfo == null");
					continue;
				}

				if (isColor(printInfo.getColorMode())) {
					totalColorPages += printCount.getPages();
				}
				if (!gotDocLevelParams) {
					ppe.setPaperSizeName(getPaperCutPaperSizeName(printInfo.getPaperSize()));
					ppe.setDuplex(isDuplex(printInfo.getDuplex()));
					gotDocLevelParams = true;
				}
			}

			ppe.setTotalPages(totalPages);
			ppe.setTotalColorPages(totalColorPages);
			// Grayscale is derived from the summed colour pages here, overriding the colour mode
			// read from the job entry.
			ppe.setGrayScale(totalColorPages == 0);
		}
	}

	/**
	 * Appends each address to str, putting ", " before it whenever str already has content, so
	 * several lists chain into one string. Example: str "a@x" plus the list [b, c] gives "a@x, b,
	 * c". A null list appends nothing.
	 */
	private static void processEmailAddressList(StringBuilder str,
			StringListType emailStringList) {
		if (emailStringList != null) {
			List<String> toList = emailStringList.getItem();
			logger.debug(" to list: size=" + toList.size());
			if (toList.size() >= 1) {
				for (int i = 0; i < toList.size(); i++) {
					if (str.length() > 0) {
						str.append(", ");
					}
					str.append(toList.get(i));
				}
			}
		}
	}

	/**
	 * Must run after updateEventWithJobLogEntry, because the colour page count copies the total
	 * pages and grayscale flag set there. Mail entries are matched by workflow id and all matches
	 * are appended in list order; StringUtils.equals also treats two null ids as equal.
	 */
	private static void updateEventWithScanLogEntry(ScanLogEntryType entry,
			OrderedEvent event, List<MailConnectorLogEntryType> mailLogEntries) {
		ToshibaPastPrintEvent ppe = event.getPastPrintEvent();

		if (entry.getDuplexMode() != null) {
			logger.debug("    Duplex = '" + entry.getDuplexMode().getItem().get(0) + "'");
			ppe.setDuplex(isDuplex(entry.getDuplexMode().getItem().get(0)));
		}

		if (entry.getScanType().equalsIgnoreCase("WS")) {
			ppe.setIsWSScan();
		}

		// A colour scan counts every page as colour; a grayscale scan leaves colour pages unset
		// here.
		if (!ppe.isGrayScale()) {
			ppe.setTotalColorPages(ppe.getTotalPages());
		}

		StringBuilder str = new StringBuilder();
		if (mailLogEntries != null) {
			// for every mail event try looking for a workflow id match
			String workflowId = entry.getWorkflowId();
			for (MailConnectorLogEntryType mailEntry : mailLogEntries) {
				if (StringUtils.equals(workflowId, mailEntry.getWorkflowId())) {
					if (logger.isDebugEnabled()) {
						logger.debug("Got connector log entry for workflowId="
								+ workflowId + ", workflowName="
								+ mailEntry.getWorkflowName());
					}
					processEmailAddressList(str,
							mailEntry.getDestinationEmailAddressList());
					processEmailAddressList(str,
							mailEntry.getCarbonCopyEmailAddressList());
					processEmailAddressList(str,
							mailEntry.getBCCEmailAddressList());
				}
			}
		}

		// Stays empty when there are no mail entries or none match the workflow id; ExtDeviceUtils
		// turns the destination into the document name.
		String scanDestination = str.toString();
		ppe.setDocumentName(ExtDeviceUtils.getScanDocumentName(scanDestination));
	}

	/**
	 * Fax events are fixed as one simplex, grayscale copy with no colour pages, overriding any
	 * colour mode from the job entry; the document name comes from the recipient.
	 */
	private static void updateEventWithFaxLogEntry(FaxSentLogEntryType entry,
			OrderedEvent event) {
		logger.debug("updateEventWithFaxLogEntry: entry =" + entry);

		PastPrintEvent ppe = event.getPastPrintEvent();

		ppe.setDocumentName(ExtDeviceUtils.getFaxDocumentName(entry.getTo()));
		ppe.setDuplex(false);
		ppe.setGrayScale(true);
		ppe.setTotalColorPages(0);
		ppe.setCopies(1);
	}

	/**
	 * Order matters: the job type is set first, then the shared fields, then the scan fields that
	 * read the page count and grayscale set by the shared step.
	 */
	private OrderedEvent getEventForScanLogEntry(ScanLogEntryType entry,
			List<MailConnectorLogEntryType> mailLogEntries) {
		OrderedEvent event = new OrderedEvent(true);
		event.getPastPrintEvent().setJobType(PrintJobType.SCAN);
		updateEventWithJobLogEntry(entry, event);
		updateEventWithScanLogEntry(entry, event, mailLogEntries);
		logger.debug("getEventForScanLogEntry returned " + event);
		return event;
	}

	/**
	 * The shared step runs before the copy step so the printed or summed page counts replace the
	 * original page count.
	 */
	private OrderedEvent getEventForCopyLogEntry(CopyLogEntryType entry) {
		OrderedEvent event = new OrderedEvent(true);
		PastPrintEvent ppe = event.getPastPrintEvent();
		ppe.setJobType(PrintJobType.COPY);
		ppe.setDocumentName(ExtDeviceUtils.getCopyDocumentName());
		updateEventWithJobLogEntry(entry, event);
		updateEventWithCopyLogEntry(entry, event);
		logger.debug("getEventForCopyLogEntry returned " + event);
		return event;
	}

	/**
	 * Print entries are recorded with the COPY job type and the copy document name, plus " - " and
	 * the entry's document name when one is present, e.g. " - report.pdf".
	 */
	private OrderedEvent getEventForPrintLogEntry(PrintLogEntryType entry) {
		OrderedEvent event = new OrderedEvent(true);
		PastPrintEvent ppe = event.getPastPrintEvent();
		ppe.setJobType(PrintJobType.COPY);
		String copySuffix = "";
		if (StringUtils.isNotEmpty(entry.getDocumentName())) {
			copySuffix = " - " + entry.getDocumentName();
		}
		ppe.setDocumentName(ExtDeviceUtils.getCopyDocumentName() + copySuffix);
		updateEventWithJobLogEntry(entry, event);
		updateEventWithCopyLogEntry(entry, event);
		logger.debug("getEventForPrintLogEntry returned " + event);
		return event;
	}

	/**
	 * Print entries of other job types keep only their id and time.
	 */
	private static OrderedEvent getEventForMiscLogEntry(JobLogEntryType entry) {
		return getUnloggedEvent(entry);
	}

	/**
	 * A status containing "Error" (case-sensitive) yields an id-only event, so a failed fax still
	 * advances the highest id but produces no past print event.
	 */
	private OrderedEvent getEventForFaxLogEntry(FaxSentLogEntryType entry) {
		BasicInfoType faxInfo = entry.getBasicInfo();
		if (faxInfo.getStatus().contains("Error")) {
			logger.debug("Ignoring failed fax send (fax status): "
					+ faxInfo.getStatusCode());
			OrderedEvent event = getUnloggedEvent(entry);
			logger.debug("FaxLogEntryType returned " + event);
			return event;
		}

		OrderedEvent event = new OrderedEvent(true);
		event.getPastPrintEvent().setJobType(PrintJobType.FAX);
		updateEventWithJobLogEntry(entry, event);
		updateEventWithFaxLogEntry(entry, event);
		logger.debug("FaxLogEntryType returned " + event);
		return event;
	}

	/**
	 * Access entries produce no past print event; they only contribute their id and time.
	 */
	private static OrderedEvent getEventForAccessLogEntry(
			AccessLogEntryType entry) {
		OrderedEvent event = getUnloggedEvent(entry);
		logger.debug("AccessLogEntryType returned " + event);
		return event;
	}

	/**
	 * Maintenance entries, like access entries, only contribute their id and time.
	 */
	private static OrderedEvent getEventForMaintenanceLogEntry(
			MaintenanceLogEntryType entry) {
		OrderedEvent event = getUnloggedEvent(entry);
		logger.debug("MaintenanceLogEntryType returned " + event);
		return event;
	}

	/**
	 * Builds an event with no past print event, carrying just the entry's id and registered time.
	 */
	private static OrderedEvent getUnloggedEvent(OperationLogEntryType entry) {
		OrderedEvent event = new OrderedEvent(false);
		updateEventWithOrder(entry, event);
		return event;
	}

	/**
	 * Result from querying the jobs log.
	 */
	public static class JobLogResponse {
		private List<ToshibaPastPrintEvent> _pastPrintEvents;
		/**
		 * Highest log id seen in the batch, or the caller's highestPreviousId when nothing was
		 * parsed. getJobLog asks for ids from highestPreviousId + 1, so passing this back resumes
		 * after the batch.
		 */
		private int _highestId;

		JobLogResponse(List<ToshibaPastPrintEvent> pastPrintEvents,
				int highestId) {
			_pastPrintEvents = pastPrintEvents;
			_highestId = highestId;
		}

		List<ToshibaPastPrintEvent> getPastPrintEvents() {
			return _pastPrintEvents;
		}

		int getHighestId() {
			return _highestId;
		}
	}

	/**
	 * Fetches the log entries after highestPreviousId and returns the relevant past print events together with the
	 * highest log id seen. Returns null when the device has no more logs.
	 */
	public JobLogResponse getJobLog(int highestPreviousId, int startEntry,
			int numEntries) throws EBridgeServiceException {
		// Collects entries of every log kind in the order the kinds are read, not in id order;
		// lowest and highest ids are found afterwards.
		List<OrderedEvent> eventList = new ArrayList<OrderedEvent>();

		// Asks for ids from one past the highest already seen; startEntry and numEntries are
		// passed through unchanged.
		LogType log = _soapOutbound.getLogs(highestPreviousId + 1, startEntry,
				numEntries);
		if (log == null) {
			logger.debug("soapOutbound.getLogs() returned null - all done");
			// no more logs right now
			return null;
		}

		OperationLogType operationLog = log.getOperationLog();
		if (operationLog == null) {
			logger.debug("operationLog=null - all done");
			// assume no more logs
			return null;
		}

		// Read the mail connector log if it exists
		List<MailConnectorLogEntryType> mailLogEntries = null;
		// Mail entries are read before the job logs because scan entries need them for their
		// destination; the list stays null without a connector or mail log.
		ConnectorLogType connectorLog = operationLog.getConnectorLog();
		if (connectorLog != null) {
			MailConnectorLogType mailConnectorLog = connectorLog.getMail();
			if (mailConnectorLog != null) {
				mailLogEntries = mailConnectorLog.getMailConnectorLogEntry();
			}
		}

		AccessLogType accessLog = operationLog.getAccessLog();
		if (accessLog != null) {
			for (AccessLogEntryType entry : accessLog.getAccessLogEntry()) {
				eventList.add(getEventForAccessLogEntry(entry));
			}
		}

		MaintenanceLogType maintenanceLog = operationLog.getMaintenanceLog();
		if (maintenanceLog != null) {
			for (MaintenanceLogEntryType entry : maintenanceLog
					.getMaintenanceLogEntry()) {
				eventList.add(getEventForMaintenanceLogEntry(entry));
			}
		}

		JobLogType jobLog = operationLog.getJobLog();
		if (jobLog == null) {
			logger.debug("jobLog=null");
		} else {
			if (jobLog.getCopyLog() != null) {
				for (CopyLogEntryType entry : jobLog.getCopyLog()
						.getCopyLogEntry()) {
					// Each job entry is handled in its own try, so one bad entry is logged and
					// skipped while the rest of the batch goes on; a skipped entry adds no id.
					try {
						eventList.add(getEventForCopyLogEntry(entry));
					} catch (Exception e) {
						logger.error(
								"Error processing copy log: " + entry + ". "
										+ e.getMessage(), e);
					}
				}
			}

			if (jobLog.getScanLog() != null) {
				for (ScanLogEntryType entry : jobLog.getScanLog()
						.getScanLogEntry()) {
					try {
						OrderedEvent event = getEventForScanLogEntry(entry,
								mailLogEntries);
						// The scan event is built before the status check; a scan whose status is
						// missing or not "ok" is dropped together with its id.
						if (entry.getBasicInfo() != null
								&& "ok".equalsIgnoreCase(entry.getBasicInfo()
										.getStatus())) {
							eventList.add(event);
						} else {
							logger.debug("Ignoring failed scan job with error: "
									+ event.getErrorCode());
						}
					} catch (Exception e) {
						logger.error(
								"Error processing scan log: " + entry + ". "
										+ e.getMessage(), e);
					}
				}
			}

			if (jobLog.getFaxLog() != null) {
				// Only the sent-fax part of the fax log is read.
				FaxSentLogType faxSentLog = jobLog.getFaxLog().getFaxSentLog();
				if (faxSentLog != null) {
					for (FaxSentLogEntryType entry : jobLog.getFaxLog()
							.getFaxSentLog().getFaxSentLogEntry()) {
						try {
							eventList.add(getEventForFaxLogEntry(entry));
						} catch (Exception e) {
							logger.error(
									"Error processing fax log: " + entry + ". "
											+ e.getMessage(), e);
						}
					}
				}
			}

			if (jobLog.getPrintLog() != null) {
				for (PrintLogEntryType entry : jobLog.getPrintLog()
						.getPrintLogEntry()) {
					String jobType = entry.getJobType();
					try {
						// Only DirectPrint and e-Filing entries (case-insensitive) get a past
						// print event; other print types add an id-only event.
						if ("DirectPrint".equalsIgnoreCase(jobType)
								|| "e-Filing".equalsIgnoreCase(jobType)) {
							eventList.add(getEventForPrintLogEntry(entry));
						} else {
							logger.debug("skipping print log entry type: "
									+ entry.getJobType());
							eventList.add(getEventForMiscLogEntry(entry));
						}
					} catch (Exception e) {
						logger.error(
								"Error processing print log: " + entry + ". "
										+ e.getMessage(), e);
					}
				}
			}
		}

		// With nothing parsed the high-water mark is returned unchanged, so the next call requests
		// the same start id again.
		if (eventList.size() == 0) {
			logger.debug("No Toshiba log entries of interest for this batch");
			List<ToshibaPastPrintEvent> empty = Collections.emptyList();
			return new JobLogResponse(empty, highestPreviousId);
		}

		// Example: ids 101, 99 and 105 give highestId 105 and lowestId 99; id-only events count
		// toward both.
		int highestId = -1;
		int lowestId = Integer.MAX_VALUE;
		List<ToshibaPastPrintEvent> pastPrintEvents = new ArrayList<ToshibaPastPrintEvent>();

		for (OrderedEvent event : eventList) {
			logger.debug("Processing event id " + event.getId());
			// Id-only events are left out of the returned list here, after having been counted for
			// ids.
			if (event.getPastPrintEvent() != null)
				pastPrintEvents.add(event.getPastPrintEvent());

			if (highestId < event.getId()) {
				highestId = event.getId();
			}
			if (lowestId > event.getId()) {
				lowestId = event.getId();
			}
		}

		// Guarded so the id and time strings are built only when debug logging is on.
		if (logger.isDebugEnabled()) {
			String sbIds = Joiner.on(",").join(
					Iterables.transform(eventList,
							new Function<OrderedEvent, String>() {
								@Override
								public String apply(OrderedEvent event) {
									return String.valueOf(event.getId());
								}
							}));
			String sbTimes = Joiner.on(",").join(
					Iterables.transform(eventList,
							new Function<OrderedEvent, String>() {
								@Override
								public String apply(OrderedEvent event) {
									return Formatter.formatISODateAndTime(event
											.getRegisteredTime());
								}
							}));

			logger.debug("Toshiba v2 fetched " + eventList.size()
					+ " items. Relevant: " + pastPrintEvents.size()
					+ ", device: " + _soapOutbound.getHostname()
					+ ", firstId=" + lowestId + ", lastId=" + highestId
					+ ", highestPreviousId=" + highestPreviousId
					+ ", log ids=[" + sbIds + "]" + ", log times=[" + sbTimes
					+ "]");
		}

		// An id at or below the requested start is only logged as an error; the events are still
		// returned. Example: lowestId 40 with highestPreviousId 42 triggers it.
		if (lowestId <= highestPreviousId) {
			logger.error("For toshiba device: " + _soapOutbound.getHostname()
					+ ", got logs before start id. " + "lowestId=" + lowestId
					+ ", highestPreviousId=" + highestPreviousId);
		}

		return new JobLogResponse(pastPrintEvents, highestId);
	}
}
