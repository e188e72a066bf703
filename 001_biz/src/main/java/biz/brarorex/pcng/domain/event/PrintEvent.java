package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ServerUID;
import biz.brarorex.pcng.service.impl.PrintProviderServerUID;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.ext.device.release.PrintSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a print job.
 * 
 */
public final class PrintEvent extends ChargeableEvent implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(PrintEvent.class);

	private static final long serialVersionUID = 1L;
	private static final String SPOOLER_INFO_SEPARATOR = "\n";
	private static final String SPOOLER_INFO_KEY_VALUE_SEPARATOR = "=";
	private @Nullable
	String _documentName;
	private @Nullable
	String _originalPrinterName;
	private @Nullable
	String _originalServerName;
	private @Nullable
	String _serverRemoteAddress;
	private @Nullable
	String _jobID;
	/**
	 * The source name of the workstation, if available.
	 */
	private @Nullable
	String _clientMachine;
	/**
	 * The IP address of the workstation, if available.
	 */
	private @Nullable
	String _clientIP;
	private int _totalPages;
	private int _totalColorPages;
	private boolean _colorPagesEstimated;
	private int _copies = 1;
	private @Nullable
	Integer _originalCopies;
	private boolean _grayScale;
	private boolean _convertingToGrayscale;
	private boolean _duplex;
	private boolean _convertingToDuplex;
	private @Nullable
	String _paperSizeName;
	private int _paperHeightMM;
	private int _paperWidthMM;
	private int _documentSizeKB;
	private @Nullable
	String _printerLanguage;
	private String _spoolerType = "";
	private String _spoolerInfo = "";
	private @Nullable
	String _jobUid;
	/**
	 * The file path to the archived print job, if any.
	 */
	private @Nullable
	String _archivePath;
	private PersonalOrSharedEnum _chargedTo = PersonalOrSharedEnum.PERSONAL;

	private @Nullable
	List<AccountTypeEnum> _personalAccountPriority;

	@Nullable
	private transient Account _sharedAccount;
	@Nullable
	private Long _sharedAccountId;

	private int _statusCode;
	private boolean _alreadyCompleted;
	private @Nullable
	String _comment;
	private boolean _invoice;
	private @Nullable
	List<ChargeRate> _chargeRates;

	private PrintJobType _printJobType = PrintJobType.PRINT;
	@Nullable
	private PrintJobProtocol _protocol;
	@Nullable
	private String _webPrintUID;
	@Nullable
	private Long _paymentTransactionId;
	@Nullable
	private List<Long> _usageTransactionIds;
	@Nullable
	private RedirectData _redirectData;
	private boolean _scriptRedirected;
	@Nullable
	private String _redirectUID;
	@Nullable
	private Date _printedAt;
	/**
	 * The job ID combined with a hash of the original printer and server names; built lazily.
	 */
	@Nullable
	private String _eventID;

	@Nullable
	private String _spooledJobId;
	private transient Double _hpglTolerance;
	private boolean _isDirectPrint;
	private boolean _serverlessMode;

	@Nullable
	private List<PageData> _pageData;

	public static final int STATUS_CODE_OK = 0;
	public static final int STATUS_CODE_PRE_NOTIFICATION = 1;
	public static final int STATUS_CODE_ERROR_GENERAL = -1;
	public static final int STATUS_CODE_ERROR_UNKNOWN_LANG = -2;
	public static final double PRINT_PAPER_SIZE_TOLERANCE_PERCENT_HPGL_DEFAULT = 4.0;

	@Nullable
	private PaperSizeEnum _paperSize;

	public synchronized @Nullable List<PageData> getPageData() {
		return _pageData;
	}

	public synchronized void setPageData(@Nullable List<PageData> _pageData) {
		this._pageData = _pageData;
	}

	private Boolean accountAssigned = true;

	public synchronized void postRestoreObject(AccountManager manager) {
		// _sharedAccount is transient and comes back null after deserialization; only the ID
		// survives. The account is reloaded by ID, and this is skipped when there is no ID or the
		// account is already loaded.
		if (_sharedAccountId != null && _sharedAccount == null) {
			_sharedAccount = manager.getAccountById(_sharedAccountId);
		}
	}

	/**
	 * Check to see if this print event appears to be a duplicate of the other based on a few significant properties of
	 * the jobs, such as document name etc. Note: This is not robust *at all*. It is designed only for detecting
	 * suspicious duplicates and should only be used for informational purposes.
	 * 
	 * @param event
	 *            The event to check for duplicate.
	 * @return True if the two events have the same properties, false otherwise.
	 */
	public boolean isDuplicateEvent(PrintEvent event) {
		if (getDocumentSizeKB() != event.getDocumentSizeKB()) {
			return false;
		}

		if (getTotalPages() != event.getTotalPages()) {
			return false;
		}

		if (getTotalColorPages() != event.getTotalColorPages()) {
			return false;
		}

		if (isGrayScale() != event.isGrayScale()) {
			return false;
		}

		if (isDuplex() != event.isDuplex()) {
			return false;
		}

		if (getPaperHeightMM() != event.getPaperHeightMM()) {
			return false;
		}

		if (getPaperWidthMM() != event.getPaperWidthMM()) {
			return false;
		}

		// These string checks ignore case and treat two nulls as equal.
		if (!StringUtils.equalsIgnoreCase(getAssociatedUser(), event.getAssociatedUser())) {
			return false;
		}

		if (!StringUtils.equalsIgnoreCase(getDocumentName(), event.getDocumentName())) {
			return false;
		}

		// When the printer names differ, the events can still match through a redirect. If this
		// event is redirected, its original printer must equal the other's current printer. If
		// not, the other must be redirected, and its original printer must equal this one's
		// current printer.
		if (!StringUtils.equalsIgnoreCase(getPrinterName(), event.getPrinterName())) {
			if (isRedirected()) {
				if (!StringUtils.equalsIgnoreCase(getOriginalPrinterName(), event.getPrinterName())) {
					return false;
				}
			} else {
				if (!event.isRedirected()) {
					return false;
				}

				if (!StringUtils.equalsIgnoreCase(event.getOriginalPrinterName(), getPrinterName())) {
					return false;
				}
			}
		}

		// The same redirect rule as the printer check above, applied to server names.
		if (!StringUtils.equalsIgnoreCase(getServerName(), event.getServerName())) {
			if (isRedirected()) {
				if (!StringUtils.equalsIgnoreCase(getOriginalServerName(), event.getServerName())) {
					return false;
				}
			} else {
				if (!event.isRedirected()) {
					return false;
				}

				if (!StringUtils.equalsIgnoreCase(event.getOriginalServerName(), getServerName())) {
					return false;
				}
			}
		}

		if (!StringUtils.equalsIgnoreCase(getClientMachine(), event.getClientMachine())) {
			return false;
		}

		if (!StringUtils.equalsIgnoreCase(getClientIP(), event.getClientIP())) {
			return false;
		}

		if (!StringUtils.equalsIgnoreCase(getPrinterLanguage(), event.getPrinterLanguage())) {
			return false;
		}

		// getPaperSize may normalize either event here, rewriting its paper width, height and
		// name.
		return getPaperSize() == event.getPaperSize();
	}

	/**
	 * Check to see if this print event appears to be the same job as another, based on the event ID, the job UID (when
	 * both have one) and otherwise the event time. When both events come from a WIN spooler the times must match exactly;
	 * otherwise a difference of up to one minute is allowed.
	 * 
	 * @param event
	 *            The event to check for similarity.
	 * @return True if the two events appears to be the same job, false otherwise.
	 */
	public boolean isSameJobBasedOnIDsAndTime(PrintEvent event) {

		if (event == null) {
			return false;
		}

		// A differing event ID rules out a match before UIDs or times are looked at.
		if (!getEventID().equals(event.getEventID())) {
			logger.debug("Jobs differ with event id"); //$NON-NLS-1$
			return false;
		}

		// When both events carry a job UID, it alone decides the result, however far apart the
		// event times are. setJobUid stores a blank as null, so a missing UID falls through to the
		// time check.
		if (StringUtils.isNotBlank(getJobUid()) && StringUtils.isNotBlank(event.getJobUid())) {
			boolean ret = StringUtils.equals(getJobUid(), event.getJobUid());
			if (!ret) {
				logger.debug("Jobs differ with UID.");
			}

			return ret;
		}

		// Zero means the times must match to the millisecond. This applies only when both spooler
		// types are exactly "WIN"; otherwise 60000 ms, one minute either way, is allowed.
		long allowedDeltaMillis = 0L;

		// This comparison is case sensitive, so "win" gets the one-minute tolerance.
		if (!StringUtils.equals(getSpoolerType(), "WIN")
				|| !StringUtils.equals(event.getSpoolerType(), "WIN")) {
			allowedDeltaMillis = 60000L;
		}

		long timeDiffMillis = Math.abs(getEventTime().getTime() - event.getEventTime().getTime());

		boolean ret = timeDiffMillis <= allowedDeltaMillis;
		if (!ret) {
			logger.debug(
					"Jobs differ due to time difference. Millis: " + timeDiffMillis + ", allowedMillis: " + allowedDeltaMillis);
		}

		return ret;
	}

	/**
	 * Builds a unique Event ID.
	 * 
	 * @param jobID
	 *            The unique Job ID
	 * @param serverName
	 *            The originating server name
	 * @param printerName
	 *            The printer name that the job was last printed to.
	 * @return A unique event ID comprised of job ID, md5 sum of server name and printer name.
	 */
	public static String buildEventID(@Nullable String jobID, @Nullable String serverName, @Nullable String printerName) {
		// Null inputs become empty strings, so a null and an empty job ID give the same ID. For
		// example, job "A7", server " Srv1 " and printer "Lab" give "a7|" followed by the
		// lowercased MD5 of "lab|srv1".
		jobID = StringUtils.trimToEmpty(jobID);

		// To be able to make comparisons based on the event id, we also need to be
		// case insensitive as the case of event, server and printer names does not
		// matter
		serverName = StringUtils.lowerCase(StringUtils.trimToEmpty(serverName));
		printerName = StringUtils.lowerCase(StringUtils.trimToEmpty(printerName));

		final String printerHash = createPrinterHash(serverName, printerName);
		return (jobID + "|" + printerHash).toLowerCase();
	}

	/**
	 * Utility method for creating the hash used in the event ID.
	 * 
	 * @return A hash for the <code>serverName</code> and <code>printerName</code>.
	 */
	private static String createPrinterHash(String serverName, String printerName) {
		// The printer name comes before the server name in the hashed text. Swapping them would
		// change every event ID, and new IDs would no longer match ones built earlier.
		return Checksum.getMD5Sum(printerName + "|" + serverName);
	}

	/**
	 * Return a {@link ClientIdentity} representing the client namespace for this print event.
	 */
	public synchronized ClientIdentity getClientIdentity() {
		// Spooled jobs are identified by the associated user under the fixed machine name
		// "WEB_CLIENT" with no IP, rather than by the OS user and workstation.
		if (isSpooledJob()) {
			return ClientIdentity.create(getAssociatedUser(), "WEB_CLIENT", null);
		}
		return ClientIdentity.create(getOSUser(), getClientMachine(), getClientIP());
	}

	/**
	 * gets the event ID. It is comprised by a combination of job ID and a checksum of "PRINTERNAME|SERVERNAME".
	 * 
	 * @return the event ID.
	 */
	public synchronized String getEventID() {
		// The ID is built once and then cached, so later calls to setJobID or setPrinter never
		// change it. Any earlier call fixes it from the job ID and original names set at that
		// moment, including the debug logging in the charge methods and toString. Only the
		// original server and printer names are used, so redirecting a job leaves its ID
		// unchanged.
		if (_eventID == null) {
			_eventID = buildEventID(getJobID(), _originalServerName, _originalPrinterName);
		}
		return _eventID;
	}

	/**
	 * Gets the Document Name.
	 * 
	 * @return the documentName
	 */
	public synchronized @Nullable String getDocumentName() {
		return _documentName;
	}

	/**
	 * Sets the name of the document that is being printed.
	 * 
	 * @param documentName
	 *            The name of the document.
	 */
	public synchronized void setDocumentName(String documentName) {
		_documentName = StringUtils.trimToEmpty(documentName);
	}

	/**
	 * Gets the remote address of the server.
	 * 
	 * @return The remote address of the server.
	 */
	public synchronized @Nullable String getServerRemoteAddress() {
		return _serverRemoteAddress;
	}

	/**
	 * Set the address of the remote server for this print event.
	 * 
	 * @param serverRemoteAddress
	 */
	public synchronized void setServerRemoteAddress(@Nullable String serverRemoteAddress) {
		_serverRemoteAddress = StringUtils.trimToEmpty(serverRemoteAddress);
	}

	/**
	 * Gets the Job ID.
	 * 
	 * @return the jobID or null if not set.
	 */
	public synchronized @Nullable String getJobID() {
		return _jobID;
	}

	/**
	 * Sets the Job ID.
	 * 
	 * @param jobID
	 *            the jobID to set
	 */
	public synchronized void setJobID(String jobID) {
		_jobID = StringUtils.trimToEmpty(jobID);
	}

	public synchronized @Nullable String getJobSourceName() {
		// The precedence is the protocol, then a non-blank machine name, then the IP, which may be
		// null or empty.
		if (_protocol != null) {
			return _protocol.getLocalizedName(null);
		}
		if (StringUtils.isNotBlank(_clientMachine)) {
			return _clientMachine;
		}

		return _clientIP;
	}

	/**
	 * Gets the job source name without localisation: the protocol name, otherwise the client machine name, otherwise the
	 * client IP address.
	 * 
	 * @return The untranslated job source name.
	 */
	public synchronized @Nullable String getJobSourceNameNoTranslation() {
		if (_protocol != null) {
			return _protocol.getName();
		}
		if (StringUtils.isNotBlank(_clientMachine)) {
			return _clientMachine;
		}

		return _clientIP;
	}

	/**
	 * The name of the client machine that initiated this job, or an empty string if the name is unknown.
	 * 
	 * @return the clientMachine
	 */
	public synchronized @Nullable String getClientMachine() {
		return _clientMachine;
	}

	/**
	 * The name of the client machine that initiated this job, or an empty string if the name is unknown.
	 * 
	 * @param clientMachine
	 *            the clientMachine to set
	 */
	public synchronized void setClientMachine(String clientMachine) {
		_clientMachine = StringUtils.trimToEmpty(clientMachine);
	}

	/**
	 * @return the duplex
	 */
	public synchronized boolean isDuplex() {
		return _duplex;
	}

	/**
	 * this method should be used with caution as it will not trigger convert to duplex logics.
	 * 
	 * @param duplex
	 *            the duplex to set
	 */
	public synchronized void setDuplex(boolean duplex) {
		_duplex = duplex;
	}

	public synchronized boolean isConvertingToDuplex() {
		return _convertingToDuplex;
	}

	/**
	 * @return the grayScale
	 */
	public synchronized boolean isGrayScale() {
		return _grayScale;
	}

	/**
	 * this method should be used with caution as it will not trigger convert to grayscale logics.
	 * 
	 * @param grayScale
	 *            the grayScale to set
	 */
	public synchronized void setGrayScale(boolean grayScale) {
		_grayScale = grayScale;
	}

	/**
	 * @return the convertingToGrayscale
	 */
	public synchronized boolean isConvertingToGrayscale() {
		return _convertingToGrayscale;
	}

	/**
	 * Gets the Total number of pages.
	 * 
	 * @return the totalPages
	 */
	public synchronized int getTotalPages() {
		return _totalPages;
	}

	/**
	 * Gets the total number of sheets for this print job.
	 * 
	 * @return the number of sheets for this print job.
	 */
	public synchronized int getTotalSheets() {
		return ServiceUtils.calculatePrintJobSheets(_totalPages, _copies, _duplex);
	}

	/**
	 * Gets the total number of duplex pages for this print job.
	 * 
	 * @return the number of duplex pages for this print job.
	 */
	public synchronized int getDuplexPages() {
		return ServiceUtils.calculateDuplexPages(_totalPages, _copies, _duplex);
	}

	/**
	 * Gets the number of pages in a copy.
	 *
	 * @return the number of pages in a single copy if copies are greater than 0, or total pages otherwise.
	 */
	public synchronized int getPagesPerCopy() {
		if (_copies <= 0) {
			return _totalPages;
		}
		// Integer division truncates, so 10 pages over 3 copies gives 3. The field default and
		// setCopies keep copies at 1 or more, and the guard still prevents division by zero.
		return _totalPages / _copies;
	}

	/**
	 * Gets the number of color pages in a copy.
	 *
	 * @return the number of color pages in a single copy if copies are greater than 0, or total color pages otherwise.
	 */
	public synchronized int getColorPagesPerCopy() {
		if (_copies <= 0) {
			return _totalColorPages;
		}
		return _totalColorPages / _copies;
	}

	/**
	 * 
	 * @return The HPGL Tolerance, or PRINT_PAPER_SIZE_TOLERANCE_PERCENT_HPGL_DEFAULT if not set.
	 */
	public double getHpglTolerance() {
		if (_hpglTolerance == null) {
			return PRINT_PAPER_SIZE_TOLERANCE_PERCENT_HPGL_DEFAULT;
		}
		return _hpglTolerance;
	}

	/**
	 * 
	 * @param _hgplTolerance
	 *            Set the HPGL tolerance
	 */
	public void setHpglTolerance(Double _hgplTolerance) {
		this._hpglTolerance = _hgplTolerance;
	}

	/**
	 * Sets the total number of pages of the print job.
	 * 
	 * @param totalPages
	 *            The total number of pages.
	 */
	public synchronized void setTotalPages(int totalPages) {
		_totalPages = totalPages;
	}

	/**
	 * Gets the number of copies of the job.
	 * 
	 * @return the copies
	 */
	public synchronized int getCopies() {
		return _copies;
	}

	/**
	 * Did the PrintEvent have its copies changed?
	 */
	public synchronized boolean isChangingNumberOfCopies() {
		// This is null until a real conversion happens, so plain setCopies calls never count as a
		// change.
		return _originalCopies != null && _copies != _originalCopies;
	}

	/**
	 * Sets the number of copies of the job; values below 1 are stored as 1. Use with caution, as the total pages are not
	 * adjusted; see {@link #convertToNumberOfCopies(int)}.
	 * 
	 * @param copies
	 */
	public synchronized void setCopies(int copies) {
		// Zero or a negative value becomes 1, which keeps the per-copy divisors positive.
		_copies = copies > 0 ? copies : 1;
	}

	/**
	 * {@link #_originalCopies}
	 * 
	 * @return The number of copies originally requested.
	 */
	public synchronized int getOriginalCopies() {
		return _originalCopies == null ? getCopies() : _originalCopies;
	}

	/**
	 * @return the paperHeightMM
	 */
	public synchronized int getPaperHeightMM() {
		return _paperHeightMM;
	}

	/**
	 * @param paperHeightInMM
	 *            the paperHeightMM to set
	 */
	public synchronized void setPaperHeightMM(double paperHeightInMM) {
		// Rounds to the nearest millimetre, so 279.4 becomes 279 and 215.9 becomes 216.
		_paperHeightMM = (int) Math.round(paperHeightInMM);
	}

	/**
	 * @return the paperWidthMM
	 */
	public synchronized int getPaperWidthMM() {
		return _paperWidthMM;
	}

	/**
	 * @param paperWidthInMM
	 *            the paperWidthMM to set
	 */
	public synchronized void setPaperWidthMM(double paperWidthInMM) {
		_paperWidthMM = (int) Math.round(paperWidthInMM);
	}

	/**
	 * @return the paperSizeName
	 */
	public synchronized @Nullable String getPaperSizeName() {
		return _paperSizeName;
	}

	/**
	 * @param paperSizeName
	 *            the paperSizeName to set
	 */
	public synchronized void setPaperSizeName(@Nullable String paperSizeName) {
		_paperSizeName = StringUtils.trimToEmpty(paperSizeName);
	}

	/**
	 * @return the documentSize
	 */
	public synchronized int getDocumentSizeKB() {
		return _documentSizeKB;
	}

	/**
	 * @param documentSize
	 *            the documentSizeKB to set
	 */
	public synchronized void setDocumentSizeKB(int documentSize) {
		_documentSizeKB = documentSize;
	}

	/**
	 * @return the printerLanguage
	 */
	public synchronized @Nullable String getPrinterLanguage() {
		return _printerLanguage;
	}

	/**
	 * @param printerLanguage
	 *            the printerLanguage to set
	 */
	public synchronized void setPrinterLanguage(String printerLanguage) {
		_printerLanguage = StringUtils.trimToEmpty(printerLanguage);
	}

	/**
	 * @return the spoolerType
	 */
	public synchronized String getSpoolerType() {
		return _spoolerType;
	}

	public synchronized void setSpoolerType(String spoolerType) {
		_spoolerType = StringUtils.trimToEmpty(spoolerType);
	}

	/**
	 * It is a platform specific version of spooler information, as newline separated key=value lines.
	 * 
	 * @return the spoolerInfo
	 */
	public synchronized String getSpoolerInfo() {
		return _spoolerInfo;
	}

	/**
	 * @param spoolerInfo
	 *            the spoolerInfo to set
	 */
	public synchronized void setSpoolerInfo(String spoolerInfo) {
		_spoolerInfo = StringUtils.trimToEmpty(spoolerInfo);
	}

	public synchronized boolean isMobilityPrintJob() {
		// The value comparison ignores case, and a missing key gives false.
		return getValueFromSpoolerInfo("printsource").map(source -> "MobilityPrint".equalsIgnoreCase(source)).orElse(false);
	}

	/**
	 * The info is split on newlines, and the first line whose trimmed text begins with "key="
	 * wins. The key match is case sensitive, and the value is the text after the first "=",
	 * trimmed. For example, "port=y\nprintsource=MobilityPrint" with key "printsource" gives
	 * "MobilityPrint". Empty info gives an empty Optional.
	 */
	private Optional<String> getValueFromSpoolerInfo(String key) {
		return Arrays.stream(StringUtils.split(getSpoolerInfo(), SPOOLER_INFO_SEPARATOR))
				.filter(info -> info.trim().startsWith(key + SPOOLER_INFO_KEY_VALUE_SEPARATOR)).findFirst()
				.map(keyValue -> keyValue.split(SPOOLER_INFO_KEY_VALUE_SEPARATOR, 2)[1].trim());
	}

	/**
	 * @return the jobUid
	 */
	public synchronized @Nullable String getJobUid() {
		return _jobUid;
	}

	/**
	 * @param jobUid
	 *            the jobUid to set
	 */
	public synchronized void setJobUid(String jobUid) {
		// A blank value becomes null here, unlike the trimToEmpty setters.
		_jobUid = StringUtils.trimToNull(jobUid);
	}

	/**
	 * @return the archivePath
	 */
	public synchronized @Nullable String getArchivePath() {
		return _archivePath;
	}

	/**
	 * Sets the path to where this print job has been archived to.
	 * 
	 * @param archivePath
	 */
	public synchronized void setArchivePath(@Nullable String archivePath) {
		_archivePath = StringUtils.trimToNull(archivePath);
	}

	/**
	 * Determines if the spooler is using our port.
	 */
	public boolean isUsingOurPort() {
		// This is a substring test over the whole spooler info text, not a lookup of a parsed key.
		return getSpoolerInfo().contains("port=y");
	}

	public synchronized PaperSizeEnum getPaperSize() {
		// The first read normalizes the size, which also rewrites the paper width, height and
		// name. A plain getter call can therefore change this event.
		if (_paperSize == null) {
			logger.debug("Paper size not yet set. Perform normalization.");
			normalizePaperSizeInformation();
		}

		return _paperSize;
	}

	/** {@link #_statusCode} */
	public synchronized int getStatusCode() {
		return _statusCode;
	}

	public synchronized void setStatusCode(int statusCode) {
		this._statusCode = statusCode;
	}

	/**
	 * Determine whether this print event represents an error status, by checking
	 * if the {@link #_statusCode} is negative.
	 */
	public synchronized boolean isErrorStatus() {
		// The general and unknown-language error codes are negative; the OK and pre-notification
		// codes are not.
		return _statusCode < 0;
	}

	/**
	 * determine this is a pre-notification event.
	 * 
	 * @return True if this is a pre-notification event
	 */
	public synchronized boolean isPreNotification() {
		return isPreNotification(_statusCode);
	}

	/**
	 * determine specific PrintEvent status code is a pre-notification event.
	 * 
	 * @return True if this is a pre-notification event
	 */
	public static boolean isPreNotification(int statusCode) {
		return statusCode == STATUS_CODE_PRE_NOTIFICATION;
	}

	public synchronized boolean isAlreadyCompleted() {
		return _alreadyCompleted;
	}

	public synchronized void setAlreadyCompleted(boolean alreadyPrinted) {
		_alreadyCompleted = alreadyPrinted;
	}

	/**
	 * Checks if this is a replayed print event. <br>
	 * Replayed print jobs are print events that already have status of completed but have a print job type of print.
	 * 
	 * @return <code>true</code> if this event is replayed, <code>false</code> if otherwise.
	 */
	public synchronized boolean isReplayedPrint() {
		return _alreadyCompleted && getPrintJobType() == PrintJobType.PRINT;
	}

	/**
	 * Uses the paper size, or else the paper dimensions, to calculate the area of a single page.
	 * 
	 * @return The area in m^2 of one page, or 0 if unknown.
	 */
	public synchronized double getPageAreaM2() {
		double area = 0.0;

		double mmPerMetre = 1000.0;
		if (!getPaperSize().equals(PaperSizeEnum.CUSTOM)) {
			area = getPaperSize().getPageAreaM2();
		} else if (getPaperHeightMM() > 0 && getPaperWidthMM() > 0) {
			// For example, 210 by 297 mm gives 62370 / 1,000,000 = 0.06237 m². Standard sizes use
			// the enum's own area instead.
			area = (getPaperHeightMM() * getPaperWidthMM()) / (mmPerMetre * mmPerMetre);
		}

		return area;
	}

	/**
	 * Uses the printed paper height.
	 * 
	 * @return The length in m of a page, or 0 if unknown.
	 */
	public synchronized double getPageLengthInMetres() {
		double length = 0.0;
		double mmPerMetre = 1000.0;

		if (getPaperHeightMM() > 0) {
			// For example, a height of 297 mm gives 0.297 m.
			length = getPaperHeightMM() / mmPerMetre;
		}

		return length;
	}

	/**
	 * Attempts to normalize the paper size / dimension information. In some cases, the print job information (from the
	 * print spooler) is inadequate or uses paper size / dimension names that are not easily locatable in the
	 * PaperSizeEnum.
	 */
	public synchronized void normalizePaperSizeInformation() {

		// Default paper size is always none/custom.
		_paperSize = PaperSizeEnum.CUSTOM;

		// If we have a name, find paper size based on name, first.
		// We do this so that the 'width' and 'height' of this event property are
		// also updated based on the name, instead of being arbitrary for CUSTOM pages.
		if (StringUtils.isNotBlank(getPaperSizeName())) {
			// An unknown name still yields CUSTOM, which lets the dimension branch below run.
			_paperSize = PaperSizeEnum.findMatchingSize(getPaperSizeName());
		}

		// Now, if name did not match a paper size name, pick based on known dimensions,
		// else (no dimensions) pick based on paper size name...
		if (PaperSizeEnum.CUSTOM.equals(_paperSize) && getPaperHeightMM() > 0 && getPaperWidthMM() > 0) {
			// Based on dimensions. NB: We have to use the raw numbers order
			// here, since we need to guarantee that we get back the width and
			// height in the same order as the caller's.
			_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());
			// The exact dimension match failed. Only HPGL jobs get further attempts, all with a
			// tolerance.
			if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
				final String printerLang = getPrinterLanguage();
				// HPGL jobs are matched with a tolerance
				if (printerLang != null && printerLang.toUpperCase().contains("HPGL")) {
					// The tolerance field is transient, so a deserialized event uses the default
					// of 4.0.
					final double hpglTolerance = getHpglTolerance();
					_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM(), hpglTolerance);
					// Also try with the margins added, in both orientations
					final int hpMarginX = 36;
					final int hpMarginY = 12;
					// Four further attempts run in a fixed order, each only if the one before
					// returned CUSTOM. First the 36 and 12 mm margins are added one way, then
					// swapped, then the 21 and 11 mm margins the same two ways. The first hit
					// wins. For example, 174 by 285 becomes 210 by 297 on the first attempt.
					if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
						_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpMarginX, getPaperHeightMM() + hpMarginY,
								hpglTolerance);
					}
					if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
						_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpMarginY, getPaperHeightMM() + hpMarginX,
								hpglTolerance);
					}

					final int hpPlotMarginX = 21;
					final int hpPlotMarginY = 11;
					if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
						_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpPlotMarginX,
								getPaperHeightMM() + hpPlotMarginY, hpglTolerance);
					}
					if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
						_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpPlotMarginY,
								getPaperHeightMM() + hpPlotMarginX, hpglTolerance);
					}
				}
			}
		} else if (StringUtils.isNotBlank(getPaperSizeName())) {
			// Try to parse from paper size name
			final Pattern patt = Pattern
					.compile("^\\s*(\\d+\\.*\\d*)\\s*(?:\\w+|\")?\\s*[xX]\\s*(\\d+\\.*\\d*)\\s*([a-zA-Z]+|\")\\s*$"); //$NON-NLS-1$
			// This branch runs whenever the dimension branch was skipped, including when the name
			// already matched a standard size. A name of the form "W x H units" may then replace
			// that match. The pattern takes a number, an optional unit or inch mark, "x" or "X", a
			// second number, and required units.
			final Matcher m = patt.matcher(getPaperSizeName());
			if (m.find()) {
				logger.debug("Found parsable page size name: " + getPaperSizeName()); //$NON-NLS-1$

				// Units are lowercased, so "IN" and "Inches" count as inches. Unrecognised units
				// leave the size and the dimensions as they were. For example, "8.5 x 11 in" gives
				// 215.9 by 279.4 mm, stored as 216 by 279.
				final String units = m.group(3).toLowerCase();
				final double width = Double.parseDouble(m.group(1));
				final double height = Double.parseDouble(m.group(2));
				final double mmPerInch = 25.4;

				if (units.equals("in") || units.equals("\"") || units.startsWith("inch")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					setPaperWidthMM(width * mmPerInch);
					setPaperHeightMM(height * mmPerInch);
					_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());
				} else if (units.equals("cm") || units.startsWith("centimet")) { //$NON-NLS-1$ //$NON-NLS-2$
					// For example, "21 x 29.7 cm" gives 210 by 297 mm.
					setPaperWidthMM(width * 10.0);
					setPaperHeightMM(height * 10.0);
					_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());
				} else if (units.equals("mm") || units.startsWith("millimet")) { //$NON-NLS-1$ //$NON-NLS-2$
					setPaperWidthMM(width);
					setPaperHeightMM(height);
					_paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());
				}
			}
		}

		// Log when the paper size could not be matched from the supplied information.
		if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
			logger.debug("normalizePaperSize was unable to match paper size from supplied information. "
					+ "Name: {} Width: {} Height: {}", getPaperSizeName(), getPaperWidthMM(), getPaperHeightMM());
		}

		// Update event paper size properties to match found paper size..
		if (!_paperSize.equals(PaperSizeEnum.CUSTOM)) {
			// Use caller's page orientation from width and height where possible.
			if (getPaperHeightMM() > 0 && getPaperWidthMM() > 0) {
				// The caller's orientation is kept: a 297 wide by 210 high job matched to a
				// portrait size stays 297 wide. Equal width and height count as landscape, because
				// the test is strictly greater.
				final boolean origOrientationUp = getPaperHeightMM() > getPaperWidthMM();
				final boolean standardSizeOrientationUp = _paperSize.getHeightMM() > _paperSize.getWidthMM();

				if (origOrientationUp == standardSizeOrientationUp) {
					setPaperHeightMM(_paperSize.getHeightMM());
					setPaperWidthMM(_paperSize.getWidthMM());
				} else {
					setPaperHeightMM(_paperSize.getWidthMM());
					setPaperWidthMM(_paperSize.getHeightMM());
				}
			} else {
				// Just use default orientation of paper size, since the original
				// job information did not contain page dimensions.
				setPaperHeightMM(_paperSize.getHeightMM());
				setPaperWidthMM(_paperSize.getWidthMM());
			}
		}
		// The name is always replaced by the matched size's name, even the CUSTOM name, so the
		// spooler's text is lost. Later normalizations match on this name first.
		setPaperSizeName(_paperSize.getName());
	}

	/**
	 * @return the clientIP
	 */
	public synchronized @Nullable String getClientIP() {
		return _clientIP;
	}

	/**
	 * @param clientIP
	 *            the clientIP to set
	 */
	public synchronized void setClientIP(String clientIP) {
		_clientIP = StringUtils.trimToEmpty(clientIP);
	}

	/**
	 * @return the totalColorPages
	 */
	public synchronized int getTotalColorPages() {
		return _totalColorPages;
	}

	/**
	 * @param totalColorPages
	 *            the totalColorPages to set
	 */
	public synchronized void setTotalColorPages(int totalColorPages) {
		_totalColorPages = totalColorPages;
	}

	public synchronized boolean isColorPagesEstimated() {
		return _colorPagesEstimated;
	}

	public synchronized void setColorPagesEstimated(boolean colorPagesEstimated) {
		_colorPagesEstimated = colorPagesEstimated;
	}

	/**
	 * Gets the comment.
	 * 
	 * @return The comment associated with this print event.
	 */
	public synchronized @Nullable String getComment() {
		return _comment;
	}

	/**
	 * Sets the comment for this print event.
	 * 
	 * @param comment
	 *            The comment associated with this print event.
	 */
	public synchronized void setComment(@Nullable String comment) {
		_comment = comment;
	}

	/**
	 * Gets the invoice state.
	 * 
	 * @return <code>true</code> if this print event has been marked as invoice-able, or false otherwise.
	 */
	public synchronized boolean isInvoice() {
		return _invoice;
	}

	/**
	 * Sets the invoice state for this print event.
	 * 
	 * @param invoice
	 *            Whether this event is marked as invoice-able.
	 */
	public synchronized void setInvoice(boolean invoice) {
		_invoice = invoice;
	}

	/** {@link #_chargeRates} */
	public synchronized @Nullable List<ChargeRate> getChargeRates() {
		return _chargeRates;
	}

	public synchronized void setChargeRates(List<ChargeRate> chargeRates) {
		_chargeRates = chargeRates;
	}

	/**
	 * Gets the printer name.
	 * 
	 * @return the original printer name.
	 * 
	 */
	public synchronized @Nullable String getOriginalPrinterName() {
		return _originalPrinterName;
	}

	/** {@link #_originalServerName} */
	public synchronized @Nullable String getOriginalServerName() {
		return _originalServerName;
	}

	/**
	 * Gets the (combined) printer name. If this job has been redirected to another printer, then this method returns
	 * redirected printer name. If not, this returns the original printer name.
	 */
	public synchronized @Nullable String getPrinterName() {
		// Whenever redirect data is set, its names win; setPrinter changes only the original
		// names.
		if (_redirectData != null) {
			return _redirectData.getRedirectPrinterName();
		}
		return _originalPrinterName;
	}

	/**
	 * Gets the (combined) server name. If this job has been redirected to another server, then this method returns redirected
	 * server name. If not, this returns the original server name.
	 */
	public synchronized @Nullable String getServerName() {
		if (_redirectData != null) {
			return _redirectData.getRedirectServerName();
		}
		return _originalServerName;
	}

	/** Sets {@link #_originalServerName} and {@link #_originalPrinterName}. */
	public synchronized void setPrinter(String serverName, String printerName) {
		_originalServerName = StringUtils.trimToEmpty(serverName);
		_originalPrinterName = StringUtils.trimToEmpty(printerName);

	}

	/**
	 * Associate this event to the supplied redirect data.
	 * 
	 * @param redirectData
	 */
	public synchronized void setRedirectData(RedirectData redirectData) {
		_redirectData = redirectData;
	}

	/**
	 * Clears {@link #_redirectData}, if there was previously a redirect data set.
	 */
	public synchronized void clearRedirectData() {
		_redirectData = null;
	}

	/**
	 * Does this event relate to a redirected job?
	 * 
	 * NB: {@link #_redirectData} must be set in order for this to be true.
	 * 
	 * @return True if this event's print job is redirected, false if not
	 *         redirected.
	 */
	public synchronized boolean isRedirected() {
		return _redirectData != null;
	}

	/**
	 * Gets whether the event has been associated with the a particular redirect data.
	 * 
	 * @return the associated redirect data record, if this event is associated to redirect data. Null if otherwise.
	 */
	public synchronized @Nullable RedirectData getRedirectData() {
		return _redirectData;
	}

	public boolean getScriptRedirected() {
		return _scriptRedirected;
	}

	public void setScriptRedirected(boolean isScriptRedirected) {
		// This is an OR-assignment: once true it stays true, and passing false never clears it.
		_scriptRedirected |= isScriptRedirected;
	}

	/** {@link #_redirectUID} */
	public synchronized @Nullable String getRedirectUID() {
		return _redirectUID;
	}

	/**
	 * 
	 * @param redirectUID
	 *            The uid to of the job after redirection, null if not redirected to a new job.
	 */
	public synchronized void setRedirectUID(@Nullable String redirectUID) {
		_redirectUID = redirectUID;
	}

	/**
	 * {@link #_printJobType}
	 */
	public synchronized PrintJobType getPrintJobType() {
		return _printJobType;
	}

	public synchronized void setPrintJobType(PrintJobType printJobType) {
		_printJobType = printJobType;
	}

	/**
	 * Retrieve the protocol used to generate this print event.
	 * 
	 * @return the protocol, or null if no protocol was used.
	 */
	public synchronized @Nullable PrintJobProtocol getProtocol() {
		return _protocol;
	}

	/**
	 * Sets the protocol used to generate this print event.
	 * 
	 * @param protocol
	 *            The protocol to set.
	 */
	public synchronized void setProtocol(PrintJobProtocol protocol) {
		_protocol = protocol;
	}

	/**
	 * @return the webPrintUid
	 */
	public synchronized @Nullable String getWebPrintUID() {
		return _webPrintUID;
	}

	/**
	 * @param webPrintUID
	 *            the webPrintUid to set
	 */
	public synchronized void setWebPrintUID(String webPrintUID) {
		_webPrintUID = webPrintUID;
	}

	/**
	 * Whether or not this is a Web Print job.
	 * 
	 * @return True if this is a WebPrint job, else false.
	 */
	public synchronized boolean isWebPrintJob() {
		return _protocol == PrintJobProtocol.WEB_PRINT;
	}

	/**
	 * Gets the payment transaction id, if present.
	 * 
	 * @return The payment transaction id.
	 */
	public @Nullable Long getPaymentTransactionId() {
		return _paymentTransactionId;
	}

	/**
	 * Sets the payment transaction id.
	 * 
	 * @param paymentTransactionId
	 *            Associated payment transaction id.
	 */
	public void setPaymentTransactionId(@Nullable Long paymentTransactionId) {
		_paymentTransactionId = paymentTransactionId;
	}

	/**
	 * Gets the collection of associated usage transaction ids, if present.
	 * 
	 * @return The associated usage transaction ids.
	 */
	public @Nullable List<Long> getUsageTransactionIds() {
		return _usageTransactionIds;
	}

	/**
	 * Sets the list of associated usage transaction ids.
	 * 
	 * @param usageTransactionIds
	 */
	public void setUsageTransactionIds(@Nullable List<Long> usageTransactionIds) {
		_usageTransactionIds = usageTransactionIds;
	}

	/**
	 * Gets the spooled job id.
	 * 
	 * @return The associated spooled job id if this is a spooled job, or null if otherwise.
	 */
	public synchronized @Nullable String getSpooledJobId() {
		return _spooledJobId;
	}

	/**
	 * Sets the spooled job id.
	 * 
	 * @param spooledJobId
	 *            Associated spooled job id if this is a spooled job. Blank/null if otherwise.
	 */
	public synchronized void setSpooledJobId(String spooledJobId) {
		_spooledJobId = spooledJobId;
	}

	/**
	 * Whether this event represents a spooled job or not.
	 * 
	 * @return True if this is a spooled job, false if not (a normal job).
	 */
	public boolean isSpooledJob() {
		// A null or blank spooled job ID means the job is not spooled.
		return StringUtils.isNotBlank(getSpooledJobId());
	}

	/**
	 * Checks if this is a Google Cloud Print job.
	 */
	public synchronized boolean isGoogleCloudPrintJob() {
		return getProtocol() == PrintJobProtocol.GOOGLE_CLOUD_PRINT;
	}

	/**
	 * 
	 * @return Whether the print event represents a direct print job. See {@link #_isDirectPrint}.
	 */
	public synchronized boolean isDirectPrint() {
		return _isDirectPrint;
	}

	/**
	 * 
	 * @param isDirect
	 *            Set if the print event represents a direct printer job or not.
	 */
	public synchronized void setIsDirectPrint(boolean isDirect) {
		_isDirectPrint = isDirect;
	}

	/**
	 * 
	 * @return Whether the print event represents a job in serverless mode or not.
	 */
	public synchronized boolean isServerlessMode() {
		return _serverlessMode;
	}

	/**
	 * 
	 * @param serverlessMode
	 *            Set if the print event represents a job in serverless mode or not.
	 */
	public synchronized void setServerlessMode(boolean serverlessMode) {
		_serverlessMode = serverlessMode;
	}

	/**
	 * Create a short description of this print event for logging.
	 * 
	 * @return The short description.
	 */
	public synchronized String toShortString() {
		final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
		tsb.append("jobID", getJobID()); //$NON-NLS-1$
		if (getSpooledJobId() != null) {
			tsb.append("spooledJobId", getSpooledJobId()); //$NON-NLS-1$
		}
		tsb.append("type", getPrintJobType()).append("server", getServerName()) //$NON-NLS-1$
				.append("printer", getPrinterName()).append("user", getAssociatedUser()) //$NON-NLS-1$
				.append("time", getEventTime()).append("doc-name", getDocumentName()); //$NON-NLS-1$ //$NON-NLS-2$
		return tsb.toString();
	}

	/**
	 * @return String representation of the object. Note this method may produce reasonably large output.
	 */
	@Override
	public synchronized String toString() {
		final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
		if (isPreNotification()) {
			tsb.append("pre-notification"); //$NON-NLS-1$
		}
		if (isAlreadyCompleted()) {
			tsb.append("already-completed"); //$NON-NLS-1$
		}
		// This call builds and caches the event ID if it does not exist yet.
		tsb.append("jobID", getJobID()).append("eventID", getEventID()).append("spooledJobId", getSpooledJobId()); //$NON-NLS-1$//$NON-NLS-2$
		if (getPrintJobType() != PrintJobType.PRINT) {
			tsb.append("type", getPrintJobType());
		}
		tsb.append("server", getServerName()).append("printer", getPrinterName()) //$NON-NLS-1$
				.append("user", getAssociatedUser()); //$NON-NLS-1$
		if (getOriginalServerName() != null) {
			tsb.append("orig-server", getOriginalServerName()); //$NON-NLS-1$
			tsb.append("orig-printer", getOriginalPrinterName()); //$NON-NLS-1$
		}
		tsb.append("client-machine", getClientMachine()).append("client-ip", getClientIP()) //$NON-NLS-1$
				.append("time", getEventTime()).append("pages", getTotalPages()) //$NON-NLS-1$ //$NON-NLS-2$
				.append("color-pages", getTotalColorPages()) //$NON-NLS-1$
				.append("color-pages-estimated", isColorPagesEstimated()) //$NON-NLS-1$
				.append("copies", getCopies()).append("cost", getCost()).append("duplex", isDuplex()) //$NON-NLS-1$
				.append("gray-scale", isGrayScale()).append("paper-size-name", getPaperSizeName()) //$NON-NLS-1$
				.append("paper-width", getPaperWidthMM()).append("paper-height", getPaperHeightMM()) //$NON-NLS-1$
				.append("lang", getPrinterLanguage()).append("doc-name", getDocumentName()) //$NON-NLS-1$
				.append("doc-size", getDocumentSizeKB()).append("spooler-type", getSpoolerType()) //$NON-NLS-1$
				.append("account-assigned", isAccountAssigned()) //$NON-NLS-1$
				.append("shared-account-id", getSharedAccountId()); //$NON-NLS-1$
		if (StringUtils.isNotBlank(getSpoolerInfo())) {
			tsb.append("spooler-info", StringUtils.split(getSpoolerInfo(), SPOOLER_INFO_SEPARATOR)); //$NON-NLS-1$
		}
		if (isConvertingToDuplex()) {
			tsb.append("convert-duplex"); //$NON-NLS-1$
		}
		if (isConvertingToGrayscale()) {
			tsb.append("convert-grayscale"); //$NON-NLS-1$
		}
		if (isChangingNumberOfCopies()) {
			tsb.append("changing-copies"); //$NON-NLS-1$
		}
		if (StringUtils.isNotBlank(getComment())) {
			tsb.append("comment", getComment()); //$NON-NLS-1$
		}
		tsb.append("invoice", isInvoice()); //$NON-NLS-1$
		if (getChargeRates() != null) {
			tsb.append("charge-rates", _chargeRates);
		}
		if (getProtocol() != null) {
			tsb.append("protocol", getProtocol());
		}
		if (StringUtils.isNotBlank(getWebPrintUID())) {
			tsb.append("web-print-uid", getWebPrintUID());
		}
		if (getPaymentTransactionId() != null) {
			tsb.append("paymentTransactionId", getPaymentTransactionId());
		}
		if (getUsageTransactionIds() != null) {
			tsb.append("usageTransactionIds", getUsageTransactionIds());
		}

		return tsb.toString();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		// Default deserialization does not run field initializers, so a stream without
		// accountAssigned leaves it null. It is then treated as assigned, matching the
		// initializer.
		if (accountAssigned == null) {
			logger.debug("{}: does not have accountAssigned field for deserialization.", getEventID());
			accountAssigned = true;
		}
	}

	/**
	 * {@link #_chargedTo}
	 */
	public synchronized PersonalOrSharedEnum getChargedTo() {
		return _chargedTo;
	}

	/**
	 * Charge to personal account.
	 */
	public synchronized void chargeToPersonal() {
		logger.debug("{}: Charge to personal.", getEventID());
		accountAssigned = true;
		_chargedTo = PersonalOrSharedEnum.PERSONAL;
		// Clearing both fields removes any shared association.
		_sharedAccount = null;
		_sharedAccountId = null;
	}

	/**
	 * Charge to shared account.
	 * 
	 * @param sharedAccount
	 *            The shared account to charge to. Must <code>isSharedAccount </code> and must not be <code>null</code>
	 */
	public synchronized void chargeToSharedAccount(Account sharedAccount) {
		Preconditions.checkNotNull(sharedAccount, "sharedAccount must not be null");
		Preconditions.checkArgument(sharedAccount.isSharedAccount(), "sharedAccount must not be null");

		logger.debug("{}: Charge to shared account: {}", getEventID(), sharedAccount);

		accountAssigned = true;
		_chargedTo = PersonalOrSharedEnum.SHARED;
		// The account and its ID are set together. Only the ID survives serialization.
		_sharedAccount = sharedAccount;
		_sharedAccountId = sharedAccount.getId();
	}

	/**
	 * Associate the event with specified shared account, but charge to personal.
	 * 
	 * @param sharedAccount
	 */
	public synchronized void associateWithSharedChargeToPersonal(Account sharedAccount) {
		logger.debug("Associate with shared: {}, charge to personal.", sharedAccount);
		Preconditions.checkNotNull(sharedAccount, "sharedAccount must not be null");
		Preconditions.checkArgument(sharedAccount.isSharedAccount(), "must be a shared account");

		accountAssigned = true;
		// This records the shared account for tracking but charges personal.
		// getLegacyAssociatedAccount then returns the shared account, while
		// getLegacyAccountToCharge returns the built-in one.
		_chargedTo = PersonalOrSharedEnum.PERSONAL;
		_sharedAccount = sharedAccount;
		_sharedAccountId = sharedAccount.getId();
	}

	public boolean isAccountAssigned() {
		return accountAssigned;
	}

	public synchronized void unassignAccount() {
		// The event is marked unassigned, with charging reset to personal and invoice on.
		// toPrintSettings then leaves out the charged account.
		accountAssigned = false;
		_sharedAccount = null;
		_sharedAccountId = null;
		_comment = null;
		_invoice = true;
		_chargedTo = PersonalOrSharedEnum.PERSONAL;
	}

	/**
	 * Gets the personal account priority.
	 * 
	 * @return The billing priority.
	 */
	public synchronized @Nullable List<AccountTypeEnum> getPersonalAccountPriority() {
		return _personalAccountPriority;
	}

	/**
	 * Set the preferred personal account priority. All entries must be non-null user account types.
	 * 
	 * @param personalAccountPriority
	 *            The personal account priority to set.
	 */
	public synchronized void setPersonalAccountPriority(List<AccountTypeEnum> personalAccountPriority) {
		validatePersonalAccountPriority(personalAccountPriority);

		logger.debug("Change personal account priority: {}", personalAccountPriority);
		_personalAccountPriority = personalAccountPriority;
	}

	/**
	 * Gets the time the print event was observed to have printed.
	 * 
	 * @return The date the print event was printed at.
	 */
	public synchronized @Nullable Date getPrintedAt() {
		return _printedAt;
	}

	/**
	 * Sets the time that the print event was observed to have printed.
	 * 
	 * @param printedAt
	 *            The date the print event was printed at. May be <code>null</code> if it was not printed or if this
	 *            information is not available from the print server.
	 */
	public synchronized void setPrintedAt(Date printedAt) {
		_printedAt = printedAt;
	}

	private void validatePersonalAccountPriority(@Nullable List<AccountTypeEnum> personalAccountPriority) {
		// Validate the personal account list
		if (personalAccountPriority != null) {
			Preconditions.checkArgument(personalAccountPriority.stream().allMatch(input -> input != null && input.isUserAccount()),
					"Accounts must all be user accounts.");
		}
	}

	public synchronized @Nullable Account getSharedAccount() {
		return _sharedAccount;
	}

	public synchronized @Nullable Long getSharedAccountId() {
		return _sharedAccountId;
	}

	/**
	 * Get the account that would be charged when using the legacy accounting system.
	 */
	@Deprecated
	public synchronized @Nullable Account getLegacyAccountToCharge(User user) {
		if (getChargedTo() == PersonalOrSharedEnum.PERSONAL) {
			return user.getBuiltInUserAccount();
		}
		// This returns null when the event is charged to a shared account whose transient account
		// has not been reloaded through postRestoreObject.
		return getSharedAccount();
	}

	/**
	 * Get the account that this transaction should be associated with, for tracking.
	 *
	 * @param user
	 *            The user associated with this transaction.
	 * @return The account corresponding to this event, if it has been associated with a specific shared account, otherwise
	 *         the built-in account.
	 */
	@Deprecated
	public synchronized Account getLegacyAssociatedAccount(User user) {
		// A shared account set by associateWithSharedChargeToPersonal is returned here, even
		// though charging is personal.
		if (getSharedAccount() != null) {
			return getSharedAccount();
		}
		return user.getBuiltInUserAccount();
	}

	/**
	 * Convert this print event to grayscale. The converted event's page colors are set to 0 and grayscale flag is set to true. If
	 * the event is already grayscale and not forced, do nothing.
	 */
	public synchronized void convertToGrayscale(boolean force) {
		// With force set, a job that is already grayscale is still marked as converting, and its
		// colour counts are reset.
		if (isGrayScale() && !force) {
			logger.debug("Job already grayscale, do not convert.");
			return;
		}

		if (force) {
			logger.debug("Printer {} is forced to convert to grayscale",
					Printer.makeDisplayName(getServerName(), getPrinterName()));
		}

		// The flag marks a conversion; setGrayScale alone leaves it false. Colour pages drop to
		// zero, and the count is no longer treated as estimated.
		_convertingToGrayscale = true;
		setGrayScale(true);
		setTotalColorPages(0);
		setColorPagesEstimated(false);
	}

	/**
	 * Convert this print event to duplex. If the event is already duplex, do nothing. <br>
	 * If the total pages per copy is set to 1, do nothing.
	 */
	public synchronized void convertToDuplex() {
		if (isDuplex()) {
			logger.debug("Job already duplex, do not convert.");
			return;
		}

		// With a single page per copy, the method returns without setting the converting flag.
		if (getPagesPerCopy() == 1) {
			return;
		}

		_convertingToDuplex = true;
		setDuplex(true);
	}

	/**
	 * Convert the PrintEvent to the given number of copies, adjusting the total and color page counts.
	 *
	 * @param numCopies
	 *            The number of copies the print job is to have after the conversion.
	 */
	public synchronized void convertToNumberOfCopies(int numCopies) {
		// Zero or a negative count throws IllegalArgumentException.
		Preconditions.checkArgument(numCopies > 0);

		final int originalCopies = getCopies();
		// A no-op conversion returns before _originalCopies is touched, so
		// isChangingNumberOfCopies stays false.
		if (originalCopies == numCopies) {
			return;
		}

		// Track the copies the event had before this conversion
		_originalCopies = originalCopies;

		final int copiesDelta = numCopies - originalCopies;

		// The per-copy counts must be read before setCopies, because they divide by the current
		// copies. For example, 12 pages at 3 copies converted to 5 copies gives 4 per copy and a
		// delta of 2, so 12 + 8 = 20 total pages.
		setTotalPages(getTotalPages() + getPagesPerCopy() * copiesDelta);
		setTotalColorPages(getTotalColorPages() + getColorPagesPerCopy() * copiesDelta);
		setCopies(numCopies);
	}

	/**
	 * Whether this print job is associated with a user with the following username.
	 * 
	 * @param username
	 *            The username to check.
	 * @return <code>true</code> if user had the same <code>username</code>, otherwise <code>false</code>.
	 */
	public boolean isAssociatedWithUser(@Nullable String username) {
		return UserUtils.userNamesAreEqual(username, getAssociatedUser());
	}

	public ServerUID getServerUID() {
		// The original server is preferred, so a redirected job keeps its original server's
		// identity.
		final String serverName = getOriginalServerName() == null ? getServerName() : getOriginalServerName();

		return PrintProviderServerUID.create(serverName, getServerRemoteAddress());
	}
	
    /**
     * Creates a new PrintSettings object, based on the data contained in this PrintEvent.
     * 
     * @return The created PrintSettings object.
     */
    public PrintSettings toPrintSettings()
    {
        final PrintSettings.Builder builder =
                PrintSettings.builder()
                                     .paperSize(getPaperSizeName())
                                     .grayscale(isGrayScale())
                                     .copies(getCopies())
                                     .duplex(isDuplex());

        // The charged account is sent only while an account is assigned.
        if (isAccountAssigned())
        {
            builder.chargedAccount(getSharedAccountId(), getComment(), isInvoice());
        }
        return builder.build();
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrintEvent))
            return false;
        // The instanceof test comes first, so a null argument returns false.
        if (this == obj)
            return true;
        
        PrintEvent printEvent = (PrintEvent)obj;
        // Equality rests only on the event ID. Two events with the same job ID, original server
        // and original printer, ignoring case and surrounding spaces, are equal even when every
        // other field differs. hashCode uses the same single value and must stay in step with
        // this.
        return new EqualsBuilder()
                      .append(getEventID(), printEvent.getEventID())
                      .isEquals();
    }

    
    @Override
    public int hashCode() {
        // HashCodeBuilder rejects even seeds, so both values must stay odd.
        int seed1 = 33;
        int seed2 = 149;
        return new HashCodeBuilder(seed1, seed2)
        .append(getEventID())
        .toHashCode();
    }
}
