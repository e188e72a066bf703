/*
 * Carries a mutable bundle of criteria values: date bounds, like-text for user, printer, server,
 * document, client machine, location and comment, exact User, Printer and Account objects,
 * tri-state Boolean flags, page bounds, enum selections, id lists and printer custom fields. The
 * constructor runs applyFilterDefaults, so a new instance already has allowed and producedPaper
 * set to TRUE and refunded set to FALSE. Every other reference field starts null and the two
 * primitive booleans start false. Callers then change criteria through the setters, which store
 * values exactly as given with no checks, and toString renders the non-null subset for logging.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * No field is final, so any holder of a reference can change criteria after the instance has been
 * passed on.
 */
public class PrinterUsageLogFilter {

    /**
     * The two date bounds are set independently; either may be null and nothing here checks that
     * the minimum is not after the maximum.
     */
    private Date _minDate;
    private Date _maxDate;

    private String _groupName;
    /**
     * Fields prefixed like hold pattern text exactly as passed in; nothing here adds, escapes or
     * strips wildcard characters.
     */
    private String _likeUser;
    private User _user;
    private String _likePrinterName;
    private String _likeServerName;
    private Printer _printer;
    private String _likeDocumentName;
    private String _likeClientMachine;
    /**
     * Boolean wrappers rather than primitives, so each flag can be null as well as TRUE or FALSE;
     * toString leaves null flags out.
     */
    private Boolean _allowed;
    private Boolean _producedPaper;
    /**
     * The setter keeps the caller's list reference and the getter returns that same reference, so
     * later changes to the list by either side show through this filter.
     */
    private List<Account> _associatedAccounts;
    private String _associatedSubAccountCode;
    private Account _associatedParentAccount;
    private String _associatedParentAccountCode;
    private PersonalOrSharedEnum _associatedWithType;
    private Boolean _invoicedOnly;
    private Boolean _cancelled;
    private Boolean _refunded;
    private Boolean _duplex;
    private Boolean _grayscale;
    private PaperSizeEnum _paperSize;
    private PrintDeniedReasonEnum _deniedReason;
    private String _likeComment;
    private PrintJobType _jobType;

    /**
     * Held by reference like _associatedAccounts, and neither list is written by toString.
     */
    private List<String> _departmentList;
    private List<String> _officeList;

    /**
     * Nullable bounds; no check ties _minPages to _maxPages, so a minimum above the maximum is
     * stored as given.
     */
    private Integer _maxPages;
    private Integer _minPages;

    private RefundStatusEnum _refundStatus;

    /**
     * Printer ids as Long values, a criterion separate from the single _printer object and the
     * _printerGroup string; setting one does not change the others.
     */
    private List<Long> _printerList;
    private String _likePrinterLocation;

    /**
     * _protocol and _isFilterProtocol are set independently: setFilterProtocol changes only the
     * flag, and setProtocol leaves the flag at its current value, false by default.
     */
    private PrintJobProtocol _protocol;
    private boolean _isFilterProtocol;

    private String _printerGroup;

    /**
     * Six independent strings, all null until set and none written by toString.
     */
    private String _printerCustomField1;
    private String _printerCustomField2;
    private String _printerCustomField3;
    private String _printerCustomField4;
    private String _printerCustomField5;
    private String _printerCustomField6;
    private ReleaseNotPrintedReasonEnum _releaseNotPrintedReason;

    private String _signature;
    private String _jobID;
    /**
     * A primitive flag, so it cannot be null and reads false until set; it is separate from the
     * Boolean _producedPaper, which starts as TRUE.
     */
    private boolean _producedOutput;

    /**
     * Every instance gets the three defaults; no constructor skips them.
     */
    public PrinterUsageLogFilter() {
        applyFilterDefaults();
    }

    /**
     * After construction getAllowed and getProducedPaper return TRUE and getRefunded returns
     * FALSE. A caller that wants any of these three unset has to call its setter with null
     * afterwards, because otherwise the value stays in place and shows in toString.
     */
    private void applyFilterDefaults() {
        setProducedPaper(Boolean.TRUE);
        setRefunded(Boolean.FALSE);
        setAllowed(Boolean.TRUE);
    }

    public Boolean getInvoicedOnly() {
        return _invoicedOnly;
    }

    public void setInvoicedOnly(Boolean invoicedOnly) {
        _invoicedOnly = invoicedOnly;
    }

    public Boolean getAllowed() {
        return _allowed;
    }

    public void setAllowed(Boolean allowed) {
        _allowed = allowed;
    }

    public Boolean getProducedPaper() {
        return _producedPaper;
    }

    public void setProducedPaper(Boolean producedPaper) {
        _producedPaper = producedPaper;
    }

    public String getLikeClientMachine() {
        return _likeClientMachine;
    }

    public void setLikeClientMachine(String likeClientMachine) {
        _likeClientMachine = likeClientMachine;
    }

    public String getLikeDocumentName() {
        return _likeDocumentName;
    }

    public void setLikeDocumentName(String likeDocumentName) {
        _likeDocumentName = likeDocumentName;
    }

    public String getLikePrinterName() {
        return _likePrinterName;
    }

    public void setLikePrinterName(String likePrinterName) {
        _likePrinterName = likePrinterName;
    }

    public String getLikeServerName() {
        return _likeServerName;
    }

    public void setLikeServerName(String likeServerName) {
        _likeServerName = likeServerName;
    }

    public String getLikeUser() {
        return _likeUser;
    }

    public void setLikeUser(String likeUser) {
        _likeUser = likeUser;
    }

    public Date getMaxDate() {
        return _maxDate;
    }

    public void setMaxDate(Date maxDate) {
        _maxDate = maxDate;
    }

    public Date getMinDate() {
        return _minDate;
    }

    public void setMinDate(Date minDate) {
        _minDate = minDate;
    }

    /**
     * Returns the stored list itself, or null when none was set.
     */
    public List<Account> getAssociatedAccounts() {
        return _associatedAccounts;
    }

    public void setAssociatedAccounts(List<Account> associatedAccount) {
        _associatedAccounts = associatedAccount;
    }

    public Account getAssociatedParentAccount() {
        return _associatedParentAccount;
    }

    public void setAssociatedParentAccount(Account associatedParentAccount) {
        _associatedParentAccount = associatedParentAccount;
    }

    public Boolean getCancelled() {
        return _cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        _cancelled = cancelled;
    }

    public Boolean getRefunded() {
        return _refunded;
    }

    public void setRefunded(Boolean refunded) {
        _refunded = refunded;
    }

    public PrintDeniedReasonEnum getDeniedReason() {
        return _deniedReason;
    }

    public void setDeniedReason(PrintDeniedReasonEnum deniedReason) {
        _deniedReason = deniedReason;
    }

    public Boolean getDuplex() {
        return _duplex;
    }

    public void setDuplex(Boolean duplex) {
        _duplex = duplex;
    }

    public Boolean getGrayscale() {
        return _grayscale;
    }

    public void setGrayscale(Boolean grayscale) {
        _grayscale = grayscale;
    }

    public String getGroupName() {
        return _groupName;
    }

    public void setGroupName(String groupName) {
        _groupName = groupName;
    }

    public Printer getPrinter() {
        return _printer;
    }

    public void setPrinter(Printer printer) {
        _printer = printer;
    }

    public User getUser() {
        return _user;
    }

    public void setUser(User user) {
        _user = user;
    }

    public String getLikeComment() {
        return _likeComment;
    }

    public void setLikeComment(String likeComment) {
        _likeComment = likeComment;
    }

    public PaperSizeEnum getPaperSize() {
        return _paperSize;
    }

    public void setPaperSize(PaperSizeEnum paperSize) {
        _paperSize = paperSize;
    }

    /**
     * Starts from a builder made by ObjectUtils and appends name and value pairs in the fixed
     * order below, passing each through addToStringIfNotNull. For a filter fresh from the
     * constructor only allowed=true, producedPaper=true and refunded=false appear. Account codes,
     * department and office lists, page bounds, printer list, location, printer group, custom
     * fields, signature, job id and both primitive flags are not written.
     */
    @Override
    public String toString() {
        ToStringBuilder tsb =
                ObjectUtils.createToStringBuilder(this);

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
        addToStringIfNotNull(tsb, "associatedAccount", _associatedAccounts);
        addToStringIfNotNull(tsb, "associatedParentAccount", _associatedParentAccount);
        // This label and webPrint for _protocol below differ from their field names, so anyone
        // searching this output has to use the labels.
        addToStringIfNotNull(tsb, "allocatedWithType", _associatedWithType);
        addToStringIfNotNull(tsb, "invoicedOnly", _invoicedOnly);
        addToStringIfNotNull(tsb, "cancelled", _cancelled);
        addToStringIfNotNull(tsb, "refunded", _refunded);
        addToStringIfNotNull(tsb, "duplex", _duplex);
        addToStringIfNotNull(tsb, "grayscale", _grayscale);
        addToStringIfNotNull(tsb, "paperSize", _paperSize);
        addToStringIfNotNull(tsb, "deniedReason", _deniedReason);
        addToStringIfNotNull(tsb, "likeComment", _likeComment);
        addToStringIfNotNull(tsb, "jobType", _jobType);
        addToStringIfNotNull(tsb, "refundStatus", _refundStatus);
        addToStringIfNotNull(tsb, "webPrint", _protocol);
        addToStringIfNotNull(tsb, "releaseNotPrintedReason", _releaseNotPrintedReason);

        return tsb.toString();
    }

    /**
     * Skips only null, so unset criteria produce no pair, while a Boolean FALSE or an empty list
     * is non-null and is still appended.
     */
    private void addToStringIfNotNull(ToStringBuilder tsb, String name, Object value) {
        if (value != null) {
            tsb.append(name, value);
        }
    }

    public List<String> getDepartmentList() {
        return _departmentList;
    }

    public void setDepartmentList(List<String> departmentList) {
        _departmentList = departmentList;
    }

    public List<String> getOfficeList() {
        return _officeList;
    }

    public void setOfficeList(List<String> officeList) {
        _officeList = officeList;
    }

    public PersonalOrSharedEnum getAssociatedWithType() {
        return _associatedWithType;
    }

    public void setAssociatedWithType(PersonalOrSharedEnum allocatedToType) {
        _associatedWithType = allocatedToType;
    }

    public PrintJobType getJobType() {
        return _jobType;
    }

    public void setJobType(PrintJobType jobType) {
        _jobType = jobType;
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
        _refundStatus = refundStatus;
    }

    public RefundStatusEnum getRefundStatus() {
        return _refundStatus;
    }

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

    public void setFilterProtocol(boolean isFilterProtocol) {
        this._isFilterProtocol = isFilterProtocol;
    }

    public boolean isFilterProtocol() {
        return _isFilterProtocol;
    }

    public String getPrinterGroup() {
        return _printerGroup;
    }

    public void setPrinterGroup(String printerGroup) {
        this._printerGroup = printerGroup;
    }

    public void setPrinterCustomField1(String printerCustomField1) {
        _printerCustomField1 = printerCustomField1;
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

    public void setReleaseNotPrintedReason(ReleaseNotPrintedReasonEnum releaseNotPrintedReason) {
        _releaseNotPrintedReason = releaseNotPrintedReason;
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
        return this._jobID;
    }

    /**
     * The parameter has the same name as the field, so the this. qualifier is what makes the value
     * reach the field; without it the parameter would be assigned to itself.
     */
    public void setJobID(String _jobID) {
        this._jobID = _jobID;
    }

    public void setProducedOutput(boolean producedOutput) {
        _producedOutput = producedOutput;
    }

    public boolean isProducedOutput() {
        return _producedOutput;
    }

}
