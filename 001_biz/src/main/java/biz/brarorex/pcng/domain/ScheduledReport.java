/*
 * Stores one scheduled report definition as a JPA entity, keeping its report parameters and
 * recipient list as flattened, length-capped strings. The email constructors need a non-empty
 * recipient array, and the file constructors need a file name and a date-stamp flag. The two
 * custom constructors fix the report ID to a constant and supply an empty parameter set.
 * setDataParams turns a DataParams map into "name=value" lines in the raw data params column, and
 * parseDataParams rebuilds typed values from those lines using the report's parameter definitions,
 * then adjusts a few flags and the date range. Mapping annotations sit on the getters, so
 * Hibernate reads and writes state through the accessors.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.ReportExportTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportIDUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportScheduleDeliveryMethodUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportSchedulePeriodUserType;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportScheduleDeliveryMethodEnum;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.reports.ReportSchedulePeriodData;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.papercut.server.lang.PrintJobType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

/**
 * Represents a scheduled report definition
 */
@Entity
@Table(name="tbl_scheduled_report", indexes={ @Index(name="ix_scheduled_report_modified", columnList = "modified_ticks") })
public class ScheduledReport extends AuditableBase {

    // Newline ends each serialised parameter entry; on parsing, '=' splits an entry into name and
    // value at its first occurrence only.
    private static final String DATA_PARAM_SEPARATOR = "\n";
    private static final String DATA_PARAM_NAME_VALUE_SEPARATOR = "=";
    // Recipients are joined with newlines into one column, so a recipient that itself contains a
    // newline comes back as two entries from getRecipients.
    private static final String RECIPIENTS_SEPARATOR = "\n";

    // Note: must match DB.
    private static final int MAX_RAW_DATA_PARAMS_LENGTH = 2000;

    private static final long serialVersionUID = -2181944358364266569L;
    private ReportID _reportID;
    // Filled only by the custom-report constructors; the other constructors leave it null.
    private String _customReportID;
    // Serialised form written by setDataParams and read back by parseDataParams, capped at
    // MAX_RAW_DATA_PARAMS_LENGTH characters.
    private String _rawDataParams;
    private String _title;
    private ReportExportType _exportType;
    private ReportSchedulePeriod _schedulePeriod;
    // Newline-joined recipient list, capped at 1000 characters by setRawRecipients.
    private String _rawRecipients;
    private ReportScheduleDeliveryMethodEnum _deliveryMethod;
    // Assigned only by the write-to-file constructors; otherwise it stays false.
    private boolean _appendDateStamp;
    private String _fileName;
    private boolean _centralized;
    // Left null by the custom-report constructors.
    private Locale _locale;

    /** Constructor for use with Hibernate */
    @SuppressWarnings("unused")
    public ScheduledReport() {
    }

    /**
     * Constructor for creating a new scheduled report where the delivery method
     * is specified to be by email.
     */
    public ScheduledReport(ReportID reportID, DataParams dataParams, String title, ReportExportType exportType,
                           ReportSchedulePeriod schedulePeriod, ReportScheduleDeliveryMethodEnum deliveryMethod,
                           String[] recipients, boolean centralized, Locale locale) {
        // Title and locale are not checked, so either may be null; a null title stays null through
        // setTitle.
        Preconditions.checkNotNull(reportID);
        Preconditions.checkNotNull(dataParams);
        Preconditions.checkNotNull(exportType);
        Preconditions.checkNotNull(schedulePeriod);
        Preconditions.checkNotNull(deliveryMethod);
        Preconditions.checkNotNull(recipients);
        // An empty recipient array throws IllegalArgumentException; the elements themselves are
        // not checked for null or blank.
        Preconditions.checkArgument(recipients.length > 0);

        // setDataParams serialises the map at once, so later changes to the caller's DataParams
        // object are not reflected in this entity.
        setReportID(reportID);
        setDataParams(dataParams);
        setTitle(title);
        setExportType(exportType);
        setSchedulePeriod(schedulePeriod);
        setDeliveryMethod(deliveryMethod);
        setRecipients(recipients);
        setCentralized(centralized);
        setLocale(locale);
    }

    /**
     * Constructor for creating a new scheduled report where the delivery method
     * is specified to be by writing the report to a specified a file on the
     * server.
     */
    public ScheduledReport(ReportID reportID, DataParams dataParams, String title, ReportExportType exportType,
                           ReportSchedulePeriod schedulePeriod, ReportScheduleDeliveryMethodEnum deliveryMethod,
                           String fileName, Boolean appendDateStamp, boolean centralized, Locale locale) {
        Preconditions.checkNotNull(reportID);
        Preconditions.checkNotNull(dataParams);
        Preconditions.checkNotNull(exportType);
        Preconditions.checkNotNull(schedulePeriod);
        Preconditions.checkNotNull(deliveryMethod);
        Preconditions.checkNotNull(fileName);
        // Checking the boxed Boolean here means the unboxing in setAppendDateStamp cannot throw a
        // NullPointerException.
        Preconditions.checkNotNull(appendDateStamp);

        setReportID(reportID);
        setDataParams(dataParams);
        setTitle(title);
        setExportType(exportType);
        setSchedulePeriod(schedulePeriod);
        setDeliveryMethod(deliveryMethod);
        setFileName(fileName);
        setAppendDateStamp(appendDateStamp);
        setCentralized(centralized);
        setLocale(locale);
    }

    /**
     * Constructor for a new custom shared account logs report.
     * This report will be delivered by email.
     */
    public ScheduledReport(String customReportID, String title, ReportExportType exportType,
                           ReportSchedulePeriod schedulePeriod, String[] recipients) {
        // Locale is never set by this constructor, so it stays null, and centralized is forced to
        // false.
        Preconditions.checkNotNull(customReportID);
        Preconditions.checkNotNull(exportType);
        Preconditions.checkNotNull(schedulePeriod);
        Preconditions.checkNotNull(recipients);
        Preconditions.checkArgument(recipients.length > 0);

        // The report type is fixed to the custom ReportID constant, and the caller's custom ID is
        // stored next to it.
        setReportID(ReportID.CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS);
        setCustomReportID(customReportID);
        // An empty DataParams serialises to an empty string, which parseDataParams later turns
        // back into an empty parameter set.
        setDataParams(new DataParams());  // empty
        setTitle(title);
        setExportType(exportType);
        setSchedulePeriod(schedulePeriod);
        setDeliveryMethod(ReportScheduleDeliveryMethodEnum.EMAIL);
        setRecipients(recipients);
        setCentralized(false);
    }

    /**
     * Constructor for a new custom shared account logs report.
     * This report will be written out to the fileSystem.
     */
    public ScheduledReport(String customReportID, String title, ReportExportType exportType,
                           ReportSchedulePeriod schedulePeriod,
                           String fileName, Boolean appendDateStamp) {
        Preconditions.checkNotNull(customReportID);
        Preconditions.checkNotNull(exportType);
        Preconditions.checkNotNull(schedulePeriod);
        Preconditions.checkNotNull(fileName);
        Preconditions.checkNotNull(appendDateStamp);

        // Same fixed report ID and empty parameters as the email variant, but delivery is forced
        // to write-to-file.
        setReportID(ReportID.CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS);
        setCustomReportID(customReportID);
        setDataParams(new DataParams());  // empty
        setTitle(title);
        setExportType(exportType);
        setSchedulePeriod(schedulePeriod);
        setDeliveryMethod(ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE);
        setFileName(fileName);
        setAppendDateStamp(appendDateStamp);
        setCentralized(false);
    }

    // Ids come from the tbl_sequences row keyed "tbl_scheduled_report", starting at 1000 with 1000
    // ids reserved per allocation.
    @Override
    @Id
    @Column(name = "scheduled_report_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName="sequence_name", pkColumnValue="tbl_scheduled_report", valueColumnName="sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    // Stored through a custom user type in a non-null column of up to 200 characters.
    @Column(name="report_identifier", nullable = false, length = 200)
    @Type(ReportIDUserType.class)
    public ReportID getReportID() {
        return _reportID;
    }

    public void setReportID(ReportID reportID) {
        _reportID = reportID;
    }

    @Column(name="custom_report_identifier", length = 200)
    @Nullable
    public String getCustomReportID() {
        return _customReportID;
    }

    public void setCustomReportID(@Nullable String customReportID) {
        _customReportID = customReportID;
    }

    @Column(length = 100)
    public String getTitle() {
        return _title;
    }

    // A 120-character title keeps only its first 100 characters.
    public void setTitle(String title) {
        // Truncate the title to the column length.
        _title = StringUtils.left(title, 100);
    }

    /** Assigns serialized data parameters for the report. */
    public void setDataParams(DataParams dataParams) {
        // Produces one "name=value\n" entry per map entry, in the map's iteration order; for
        // example, a String entry ("k", "abc") becomes "k=abc\n".
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> e : dataParams.getMap().entrySet()) {
            // Exclude null parameters or zero-length string data params from report config
            if (e.getValue() == null ||
                (e.getValue() instanceof String && ((String)e.getValue()).isEmpty())) {
                // Skipped entries are absent from the stored string, so parseDataParams leaves
                // them unset rather than empty.
                continue;
            }

            // Note: we specifically assume below that parameter name and value
            // will never contain the DATA_PARAM_SEPARATOR and
            // DATA_PARAM_NAME_VALUE_SEPARATOR.
            String paramName = e.getKey();
            sb.append(paramName);
            sb.append(DATA_PARAM_NAME_VALUE_SEPARATOR);

            // The type pattern switch picks a formatter by runtime type. Only a list named
            // "printer-list" gets the long-list formatter; any other list, and every Boolean or
            // String, falls to default and is written with its toString, such as "[A, B]" for a
            // list.
            switch (e.getValue()) {
                case Date date -> sb.append(StringDataUtils.dateToString(date));
                case Integer i -> sb.append(StringDataUtils.intToString(i));
                case Double v -> sb.append(StringDataUtils.doubleToString(v));
                case org.apache.commons.lang.enums.Enum anEnum -> sb.append(StringDataUtils.enumToString(anEnum));
                case List<?> list when paramName.equals("printer-list") -> sb.append(StringDataUtils.listOfLongsToString((List<Long>) list));
                case  null, default -> sb.append(e.getValue());
            }

            // The trailing separator is harmless: the trim in parseDataParams removes it before
            // splitting.
            sb.append(DATA_PARAM_SEPARATOR);
        }

        String paramsString = sb.toString();

        // setRawDataParams cuts the string at 2000 characters, so a long parameter set loses its
        // tail and its last entry may be cut partway through the value.
        setRawDataParams(paramsString);
    }

    /**
     * Parses the stored raw data parameters into typed parameters using the
     * report's parameter definitions.
     */
    public DataParams parseDataParams(final ReportDefinition report,
                                      final ReportSchedulePeriodData reportSchedulePeriodData,
                                      final Clock clock) {
        DataParams params = new DataParams();
        // A null raw string becomes empty, and an empty string splits into one empty entry whose
        // key/value array has length 1, so the length check below skips it.
        String paramsString = StringUtils.trimToEmpty(getRawDataParams());

        // String.split takes a regular expression, and "\n" matches a literal newline there.
        for (String paramNameVal : paramsString.split(DATA_PARAM_SEPARATOR)) {
            // The entry splits at the first '=' only, so a value may itself contain '='.
            // An entry written as "name=" gives an empty value and is skipped below.
            String[] keyVal = paramNameVal.split(DATA_PARAM_NAME_VALUE_SEPARATOR, 2);
            ParamDefinition param = null;
            String paramName = keyVal[0];

            // Retrieve parameter definition for this parameter (includes type information)
            for (ParamDefinition pd : report.getParamDefinitions()) {
                if (paramName.equals(pd.getName())) {
                    param = pd;
                    break;
                }
            }

            // We ignore params that we no longer have a matching parameter definition for
            if (param != null && keyVal.length > 1 && !keyVal[1].isEmpty()) {
                String value = keyVal[1];

                // The branch is chosen by the definition's declared type, and each StringDataUtils
                // helper gets a per-type extra argument (null, -1, false, -1.0D, null). A
                // definition whose type matches no branch causes its stored value to be dropped.
                if (param.getDataType() == String.class) {
                    params.setParam(paramName, keyVal[1]);
                } else if (param.getDataType() == java.util.Date.class) {
                    params.setParam(paramName, StringDataUtils.stringToDate(value, null));
                } else if (param.getDataType() == Integer.class) {
                    params.setParam(paramName, StringDataUtils.stringToInt(value, -1));
                } else if (param.getDataType() == Boolean.class) {
                    params.setParam(paramName, StringDataUtils.stringToBoolean(value, false));
                } else if (param.getDataType() == Double.class) {
                    params.setParam(paramName, StringDataUtils.stringToDouble(value, -1.0D));
                } else if (org.apache.commons.lang.enums.Enum.class.isAssignableFrom(param.getDataType())) {
                    params.setParam(paramName, StringDataUtils.stringToEnum(value, param.getDataType().asSubclass(org.apache.commons.lang.enums.Enum.class), null));
                } else if (param.getName().equals("printer-list") && param.getDataType() == ArrayList.class) {
                    params.setParam(paramName, fromCsv(value));
                } else if ("job-type-all".equals(param.getName())
                        || "device-job-type".equals(param.getName()) && param.getDataType() == ArrayList.class) {
                    final List<PrintJobType> l = new ArrayList<>();
                    // For "[A, B]", the splitter yields "[A" and " B]", trims the brackets to "A"
                    // and " B", and the trim() call then removes the remaining space before each
                    // name is looked up with PrintJobType.getEnum.
                    for (String jobType : Splitter.on(',').trimResults(CharMatcher.anyOf("[]")).omitEmptyStrings().split(value)) {
                        l.add(PrintJobType.getEnum(jobType.trim()));
                    }
                    params.setParam(paramName, l);
                }
            }
        }

        // A stored false is removed, so callers see this parameter as absent rather than false.
        if (params.paramExists("show-only-users-with-no-activity") &&
                !params.getBoolean("show-only-users-with-no-activity")) {
            params.getMap().remove("show-only-users-with-no-activity");
        }

        // Unlike the previous flag, this one is removed when it is true.
        if (params.paramExists("show-filters-in-header") &&
                params.getBoolean("show-filters-in-header") == Boolean.TRUE) {
            params.getMap().remove("show-filters-in-header");
        }

        // When the report defines both date parameters, the stored dates are replaced by the last
        // schedule period: the pair's first element becomes the from-date and the second the
        // to-date.
        if (hasParam(report.getParamDefinitions(), "from-date") &&
            hasParam(report.getParamDefinitions(), "to-date")) {
            Pair<Date, Date> lastScheduleReportPeriod = reportSchedulePeriodData.getLastScheduleReportPeriod();
            params.setFromDate(lastScheduleReportPeriod.get0());
            params.setToDate(lastScheduleReportPeriod.get1());
        }

        return params;
    }

    // Long.parseLong throws NumberFormatException on an empty or padded piece, such as "3,,7" or
    // "3, 7", and that exception propagates out of parseDataParams.
    private static List<Long> fromCsv(final String value) {
        final String[] values = value.split(",");
        List<Long> l = new ArrayList<>();
        for (String piece : values) {
            l.add(Long.parseLong(piece));
        }
        return l;
    }

    // Exact, case-sensitive name match; it reads no instance state.
    public boolean hasParam(final ParamDefinition[] params, final String paramName) {
        for (ParamDefinition param : params) {
            if (param.getName().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    // The column length is taken from the same constant that setRawDataParams truncates to.
    @Column(name = "data_params", length = MAX_RAW_DATA_PARAMS_LENGTH)
    public String getRawDataParams() {
        return _rawDataParams;
    }

    public void setRawDataParams(String rawDataParams) {
        _rawDataParams = StringUtils.left(rawDataParams, MAX_RAW_DATA_PARAMS_LENGTH);
    }

    // Stored through a custom user type in a non-null column of up to 30 characters.
    @Column(nullable = false, length = 30)
    @Type(ReportSchedulePeriodUserType.class)
    public ReportSchedulePeriod getSchedulePeriod() {
        return _schedulePeriod;
    }

    public void setSchedulePeriod(ReportSchedulePeriod schedulePeriod) {
        _schedulePeriod = schedulePeriod;
    }

    @Column(nullable = false, length = 30)
    @Type(ReportExportTypeUserType.class)
    public ReportExportType getExportType() {
        return _exportType;
    }

    public void setExportType(ReportExportType exportType) {
        _exportType = exportType;
    }

    // Not a column of its own; it is derived from the raw recipients on each call, for example
    // "a\nb" gives ["a", "b"], and a null or blank value gives an empty array.
    @Transient
    public String[] getRecipients() {
        String s = getRawRecipients();
        if (StringUtils.isBlank(s)) {
            return new String[0];
        }

        return getRawRecipients().split(RECIPIENTS_SEPARATOR);
    }

    // StringUtils.join returns null for a null array and writes null elements as empty strings.
    public void setRecipients(String[] recipients) {
        // No need for any bounds checking in this method since it is optional
        // depending on the scheduled report delivery method.

        setRawRecipients(StringUtils.join(recipients, RECIPIENTS_SEPARATOR));
    }

    @Column(name="recipients", length = 1000)
    public String getRawRecipients() {
        return _rawRecipients;
    }

    public void setRawRecipients(String rawRecipients) {
        // A cut at 1000 characters can leave the final recipient incomplete.
        _rawRecipients = StringUtils.left(rawRecipients, 1000);
    }

    // Nullable because the custom-report constructors never set it.
    @Column(length = 16)
    @Nullable
    public Locale getLocale() {
        return _locale;
    }

    public void setLocale(Locale locale) {
        _locale = locale;
    }

    // These overrides exist only to attach non-null column mappings to the audit properties
    // inherited from AuditableBase.
    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    @Override
    @Column(nullable = false)
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    @Override
    @Column(nullable = false)
    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    @Column(nullable = false, length = 50)
    @Type(ReportScheduleDeliveryMethodUserType.class)
    public ReportScheduleDeliveryMethodEnum getDeliveryMethod() {
        return _deliveryMethod;
    }

    public void setDeliveryMethod(ReportScheduleDeliveryMethodEnum deliveryMethod) {
        _deliveryMethod = deliveryMethod;
    }

    // YesNoConverter stores the flag as 'Y' or 'N'.
    @Column(name = "append_datestamp", nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isAppendDateStamp() {
        return _appendDateStamp;
    }

    public void setAppendDateStamp(boolean appendDateStamp) {
        _appendDateStamp = appendDateStamp;
    }

    @Column(length = 100)
    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    
    // Stored as 'Y' or 'N' through YesNoConverter, like the date-stamp flag.
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isCentralized() {
        return _centralized;
    }

    public void setCentralized(boolean centralized) {
        _centralized = centralized;
    }

    // This column is the one indexed by ix_scheduled_report_modified.
    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    @Override
    public String toString() {
        // Prints the raw parameter and recipient strings, not their parsed forms, and leaves out
        // the title, file name and schedule period.
        return createToStringBuilder()
                .append("id", getId())
                .append("reportID", getReportID())
                .append("customReportID", getCustomReportID())
                .append("dataParams", getRawDataParams())
                .append("recipients", getRawRecipients())
                .append("deliveryMethod", getDeliveryMethod())
                .toString();
    }
}
