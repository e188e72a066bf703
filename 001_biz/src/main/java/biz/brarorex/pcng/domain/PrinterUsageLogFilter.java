/*
 * Holds the criteria for picking printer usage log entries: a date range, partial-match text for
 * users, printers, documents and comments, and account links, job attributes, page bounds and
 * printer properties. Each value is a plain field with a getter and setter, and no setter checks
 * or copies its input. The constructor turns on three defaults at once: produced paper, not
 * refunded and allowed. A fresh filter is therefore already narrowed. A caller who wants those
 * rows too must call removeFilterDefaults before handing the filter on. toString lists only the
 * non-null criteria.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Most criteria are object types, so each can be null apart from the primitive _producedOutput;
 * removeFilterDefaults uses null to take a default off.
 */
public class PrinterUsageLogFilter {

    /**
     * Defaults go in before any setter can run, so a caller's setter call after construction
     * replaces the default for that one field.
     */
    public PrinterUsageLogFilter() {
        applyFilterDefaults();
    }

    /**
     * The three assignments are independent of one another, so their order has no effect; every
     * other field keeps its Java default of null, or false for _producedOutput.
     */
    private void applyFilterDefaults() {
        setProducedPaper(Boolean.TRUE);
        setRefunded(Boolean.FALSE);
        setAllowed(Boolean.TRUE);
    }

    /**
     * Only the three fields set by applyFilterDefaults are cleared, and any other criteria already
     * set stay as they are. A setter called afterwards puts a single value back, for example
     * setAllowed(Boolean.FALSE) after this call.
     */
    public void removeFilterDefaults() {
        setProducedPaper(null);
        setAllowed(null);
        setRefunded(null);
    }

    /**
     * The result is a Boolean, so it can be true, false or null, and the constructor leaves it
     * null.
     */
    public Boolean getInvoicedOnly() {
        return _invoicedOnly;
    }

    /**
     * The argument is stored in _invoicedOnly whatever its parameter name says.
     */
    public void setInvoicedOnly(Boolean allocatablesOnly) {
        _invoicedOnly = allocatablesOnly;
    }

    /**
     * Nothing checks that _minDate falls on or before _maxDate; a reversed pair is stored as
     * given.
     */
    private Date _minDate;
    private Date _maxDate;

    private String _groupName;
    private String _likeUser;
    private User _user;
    private String _likePrinterName;
    private String _likeServerName;
    private Printer _printer;
    private String _likeDocumentName;
    private String _likeClientMachine;
    /**
     * Starts as Boolean.TRUE because of the constructor.
     */
    private Boolean _allowed;
    /**
     * Starts as Boolean.TRUE because of the constructor.
     */
    private Boolean _producedPaper;

    /**
     * Stored by reference, so later changes the caller makes to this list show through
     * getAssociatedAccounts.
     */
    private List<Account> _associatedAccounts;
    private String _associatedSubAccountCode;
    private Account _associatedParentAccount;
    private String _associatedParentAccountCode;
    private PersonalOrSharedEnum _associatedWithType;

    private Boolean _invoicedOnly;

    private Boolean _cancelled;
    /**
     * Starts as Boolean.FALSE because of the constructor.
     */
    private Boolean _refunded;
    private Boolean _duplex;
    private Boolean _grayscale;

    private PaperSizeEnum _paperSize;
    private PrintDeniedReasonEnum _deniedReason;
    private String _likeComment;
    private List<PrintJobType> _jobTypes;

    private List<String> _departmentList;
    private List<String> _officeList;

    /**
     * The page bounds are nullable Integers with no range or order check, so _minPages can be set
     * higher than _maxPages.
     */
    private Integer _maxPages;
    private Integer _minPages;

    private RefundStatusEnum _refundStatus;

    /**
     * Holds Long values with no duplicate check; the list is kept exactly as passed in.
     */
    private List<Long> _printerList;
    private String _likePrinterLocation;
    private PrintJobProtocol _protocol;
    private String _printerGroup;
    private String _printerCustomField1;
    private String _printerCustomField2;
    private String _printerCustomField3;
    private String _printerCustomField4;
    private String _printerCustomField5;
    private String _printerCustomField6;

    private YesNoEnum _offlineUsage;

    private ReleaseNotPrintedReasonEnum _releaseNotPrintedReason;

    private String _signature;

    private String _jobID;

    /**
     * A primitive boolean, unlike the Boolean flags, so it can never be "not set". It starts false
     * and has no entry in toString.
     */
    private boolean _producedOutput;

    public Boolean getAllowed() {
        return _allowed;
    }

    public void setAllowed(Boolean allowed) {
        this._allowed = allowed;
    }

    public Boolean getProducedPaper() {
        return _producedPaper;
    }

    public void setProducedPaper(Boolean producedPaper) {
        this._producedPaper = producedPaper;
    }

    public String getLikeClientMachine() {
        return _likeClientMachine;
    }

    public void setLikeClientMachine(String clientMachine) {
        this._likeClientMachine = clientMachine;
    }

    public String getLikeDocumentName() {
        return _likeDocumentName;
    }

    public void setLikeDocumentName(String documentName) {
        this._likeDocumentName = documentName;
    }

    public String getLikePrinterName() {
        return _likePrinterName;
    }

    public void setLikePrinterName(String likePrintName) {
        this._likePrinterName = likePrintName;
    }

    public String getLikeServerName() {
        return _likeServerName;
    }

    public void setLikeServerName(String likeServerName) {
        this._likeServerName = likeServerName;
    }

    public String getLikeUser() {
        return _likeUser;
    }

    public void setLikeUser(String likeUser) {
        this._likeUser = likeUser;
    }

    public Date getMaxDate() {
        return _maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this._maxDate = maxDate;
    }

    /**
     * Takes the time once, when called; the stored Date does not move forward afterwards, so call
     * it just before the filter is used if "now" should be current.
     */
    public void setMaxDateAsNow() {
        this._maxDate = new Date();
    }

    public Date getMinDate() {
        return _minDate;
    }

    public void setMinDate(Date minDate) {
        this._minDate = minDate;
    }

    public List<Account> getAssociatedAccounts() {
        return _associatedAccounts;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and null is accepted.
     */
    public void setAssociatedAccounts(List<Account> associatedAccount) {
        this._associatedAccounts = associatedAccount;
    }

    public Account getAssociatedParentAccount() {
        return _associatedParentAccount;
    }

    public void setAssociatedParentAccount(Account associatedParentAccount) {
        this._associatedParentAccount = associatedParentAccount;
    }

    public Boolean getCancelled() {
        return _cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this._cancelled = cancelled;
    }

    public Boolean getRefunded() {
        return _refunded;
    }

    public void setRefunded(Boolean refunded) {
        this._refunded = refunded;
    }

    public PrintDeniedReasonEnum getDeniedReason() {
        return _deniedReason;
    }

    public void setDeniedReason(PrintDeniedReasonEnum deniedReason) {
        this._deniedReason = deniedReason;
    }

    public Boolean getDuplex() {
        return _duplex;
    }

    public void setDuplex(Boolean duplex) {
        this._duplex = duplex;
    }

    public Boolean getGrayscale() {
        return _grayscale;
    }

    public void setGrayscale(Boolean grayscale) {
        this._grayscale = grayscale;
    }

    public String getGroupName() {
        return _groupName;
    }

    public void setGroupName(String groupName) {
        this._groupName = groupName;
    }

    public Printer getPrinter() {
        return _printer;
    }

    public void setPrinter(Printer printer) {
        this._printer = printer;
    }

    public User getUser() {
        return _user;
    }

    public void setUser(User user) {
        this._user = user;
    }

    public String getLikeComment() {
        return _likeComment;
    }

    public void setLikeComment(String likeComment) {
        this._likeComment = likeComment;
    }

    public PaperSizeEnum getPaperSize() {
        return _paperSize;
    }

    public void setPaperSize(PaperSizeEnum paperSize) {
        this._paperSize = paperSize;
    }

    /**
     * Only non-null fields are appended, in the order below. Several criteria never show here: the
     * department, office and printer lists, printer location, group and custom fields, page
     * bounds, sub and parent account codes, signature, job ID and _producedOutput. A freshly built
     * filter appends just allowed=true, producedPaper=true and refunded=false.
     */
    @Override
    public String toString() {
        final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);

        addToStringIfNotNull(tsb, "minDate", _minDate);
        addToStringIfNotNull(tsb, "maxDate", _maxDate);

        addToStringIfNotNull(tsb, "groupName", _groupName);
        addToStringIfNotNull(tsb, "likeUser", _likeUser);
        addToStringIfNotNull(tsb, "user", _user);
        addToStringIfNotNull(tsb, "likePrinterName", _likePrinterName);
        addToStringIfNotNull(tsb, "likeServerName", _likeServerName);
        addToStringIfNotNull(tsb, "printer", _printer);
        addToStringIfNotNull(tsb, "likeDocumentName", _likeDocumentName);
        addToStringIfNotNull(tsb, "likeClientMachine", _likeClientMachine);
        addToStringIfNotNull(tsb, "allowed", _allowed);
        addToStringIfNotNull(tsb, "producedPaper", _producedPaper);

        // The label is singular even though the value is the whole account list.
        addToStringIfNotNull(tsb, "associatedAccount", _associatedAccounts);
        addToStringIfNotNull(tsb, "associatedParentAccount", _associatedParentAccount);

        // The label for _associatedWithType is "allocatedWithType", not its field name.
        addToStringIfNotNull(tsb, "allocatedWithType", _associatedWithType);
        addToStringIfNotNull(tsb, "invoicedOnly", _invoicedOnly);

        addToStringIfNotNull(tsb, "cancelled", _cancelled);
        addToStringIfNotNull(tsb, "refunded", _refunded);
        addToStringIfNotNull(tsb, "duplex", _duplex);
        addToStringIfNotNull(tsb, "grayscale", _grayscale);

        addToStringIfNotNull(tsb, "paperSize", _paperSize);
        addToStringIfNotNull(tsb, "deniedReason", _deniedReason);
        addToStringIfNotNull(tsb, "likeComment", _likeComment);
        // The whole job type list appears under the singular label "jobType".
        addToStringIfNotNull(tsb, "jobType", _jobTypes);
        addToStringIfNotNull(tsb, "refundStatus", _refundStatus);
        addToStringIfNotNull(tsb, "protocol", _protocol);
        addToStringIfNotNull(tsb, "releaseNotPrintedReason", _releaseNotPrintedReason);
        addToStringIfNotNull(tsb, "offlineUsage", _offlineUsage);

        return tsb.toString();
    }

    /**
     * Keeps toString short by skipping unset criteria. Booleans set to false are still appended,
     * because only null is skipped.
     */
    private void addToStringIfNotNull(final ToStringBuilder tsb, final String name, final Object value) {
        if (value != null) {
            tsb.append(name, value);
        }
    }

    public List<String> getDepartmentList() {
        return _departmentList;
    }

    /**
     * Stored by reference like the other list setters; null and empty lists are both accepted and
     * kept apart.
     */
    public void setDepartmentList(List<String> departmentList) {
        this._departmentList = departmentList;
    }

    public List<String> getOfficeList() {
        return _officeList;
    }

    public void setOfficeList(List<String> officeList) {
        this._officeList = officeList;
    }

    public PersonalOrSharedEnum getAssociatedWithType() {
        return _associatedWithType;
    }

    /**
     * The parameter name differs from the field, but the value goes into _associatedWithType.
     */
    public void setAssociatedWithType(PersonalOrSharedEnum allocatedToType) {
        this._associatedWithType = allocatedToType;
    }

    public String getAssociatedParentAccountCode() {
        return _associatedParentAccountCode;
    }

    public void setAssociatedParentAccountCode(String associatedParentAccountCode) {
        this._associatedParentAccountCode = associatedParentAccountCode;
    }

    public String getAssociatedSubAccountCode() {
        return _associatedSubAccountCode;
    }

    public void setAssociatedSubAccountCode(String associatedSubAccountCode) {
        this._associatedSubAccountCode = associatedSubAccountCode;
    }

    public Integer getMaxPages() {
        return _maxPages;
    }

    public void setMaxPages(Integer maxPages) {
        this._maxPages = maxPages;
    }

    public Integer getMinPages() {
        return _minPages;
    }

    public void setMinPages(Integer minPages) {
        this._minPages = minPages;
    }

    public void setRefundStatus(RefundStatusEnum refundStatus) {
        this._refundStatus = refundStatus;
    }

    public RefundStatusEnum getRefundStatus() {
        return _refundStatus;
    }

    /**
     * An empty list is stored as empty, not turned into null, so code that reads it can still tell
     * "no printers" from "not set".
     */
    public void setPrinterList(List<Long> printerList) {
        this._printerList = printerList;
    }

    public List<Long> getPrinterList() {
        return _printerList;
    }

    public void setLikePrinterLocation(String likePrinterLocation) {
        this._likePrinterLocation = likePrinterLocation;
    }

    public String getLikePrinterLocation() {
        return _likePrinterLocation;
    }

    public void setProtocol(PrintJobProtocol protocol) {
        this._protocol = protocol;
    }

    public PrintJobProtocol getProtocol() {
        return _protocol;
    }

    public String getPrinterGroup() {
        return _printerGroup;
    }

    public void setPrinterGroup(String printerGroup) {
        this._printerGroup = printerGroup;
    }

    /**
     * The six custom field setters are alike: each stores its String as given, with no trimming or
     * null check.
     */
    public void setPrinterCustomField1(String printerCustomField1) {
        this._printerCustomField1 = printerCustomField1;
    }

    public String getPrinterCustomField1() {
        return _printerCustomField1;
    }

    public String getPrinterCustomField2() {
        return _printerCustomField2;
    }

    public void setPrinterCustomField2(String printerCustomField2) {
        this._printerCustomField2 = printerCustomField2;
    }

    public String getPrinterCustomField3() {
        return _printerCustomField3;
    }

    public void setPrinterCustomField3(String printerCustomField3) {
        this._printerCustomField3 = printerCustomField3;
    }

    public String getPrinterCustomField4() {
        return _printerCustomField4;
    }

    public void setPrinterCustomField4(String printerCustomField4) {
        this._printerCustomField4 = printerCustomField4;
    }

    public String getPrinterCustomField5() {
        return _printerCustomField5;
    }

    public void setPrinterCustomField5(String printerCustomField5) {
        this._printerCustomField5 = printerCustomField5;
    }

    public String getPrinterCustomField6() {
        return _printerCustomField6;
    }

    public void setPrinterCustomField6(String printerCustomField6) {
        this._printerCustomField6 = printerCustomField6;
    }

    /**
     * Like every other enum criterion, null is allowed and means nothing is set.
     */
    public void setReleaseNotPrintedReason(ReleaseNotPrintedReasonEnum releaseNotPrintedReason) {
        this._releaseNotPrintedReason = releaseNotPrintedReason;
    }

    public ReleaseNotPrintedReasonEnum getReleaseNotPrintedReason() {
        return _releaseNotPrintedReason;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        this._signature = signature;
    }

    public String getJobID() {
        return _jobID;
    }

    public void setJobID(String jobID) {
        this._jobID = jobID;
    }

    /**
     * A primitive parameter, so this field can only be switched between true and false, never
     * cleared.
     */
    public void setProducedOutput(boolean producedOutput) {
        this._producedOutput = producedOutput;
    }

    public boolean isProducedOutput() {
        return _producedOutput;
    }

    public List<PrintJobType> getJobTypes() {
        return _jobTypes;
    }

    /**
     * The list is kept as passed in, and toString shows it under "jobType".
     */
    public void setJobTypes(List<PrintJobType> jobType) {
        this._jobTypes = jobType;
    }

    public YesNoEnum getOfflineUsage() {
        return _offlineUsage;
    }

    /**
     * YesNoEnum gives three states together with null, unlike the primitive _producedOutput.
     */
    public void setOfflineUsage(YesNoEnum offlineUsage) {
        this._offlineUsage = offlineUsage;
    }
}
