/*
 * Holds one scheduled report: which report to run, its parameter values, export type, schedule
 * period and delivery target, which is either a recipient list or a file name. Parameter values
 * and recipients are stored as newline-separated text so each fits in a single string field.
 * setDataParams serializes a DataParams map to "name=value" lines, and parseDataParams reads them
 * back, using the report's parameter definitions to recover their types. It then replaces
 * from-date and to-date with the range that has just ended for the schedule period. Title, raw
 * parameters and raw recipients are cut to fixed lengths on every write, so overlong input is
 * shortened without notice.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportScheduleDeliveryMethodEnum;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A scheduled report definition, run according to the {@link #getSchedulePeriod()}.
 */
public class ScheduledReport extends AuditableBase {

    /**
     * Separates "name=value" entries in the raw parameter text. A string value that itself
     * contains a newline is split into separate entries when parsed.
     */
    private static final String DATA_PARAM_SEPARATOR = "\n";

    /**
     * Parsing splits only on the first "=", so values may contain "=" but names may not.
     */
    private static final String DATA_PARAM_NAME_VALUE_SEPARATOR = "=";

    private static final String RECIPIENTS_SEPARATOR = "\n";

    /**
     * The cut applies to the whole serialized text, so an overlong parameter set loses its
     * trailing entries, and the last entry kept may be cut mid-value.
     */
    private static final int MAX_RAW_DATA_PARAMS_LENGTH = 2000;

    private ReportID _reportID;

    private String _rawDataParams;

    private String _title;

    private ReportExportType _exportType;

    private ReportSchedulePeriod _schedulePeriod;

    private String _rawRecipients;

    private ReportScheduleDeliveryMethodEnum _deliveryMethod;

    private boolean _appendDateStamp;

    private String _fileName;

    private boolean _centralized;

    public ScheduledReport() {
    };

    /**
     * Recipient-based form. Every argument except the title must be non-null and at least one
     * recipient is required; otherwise Preconditions throws before any field is set. The file name
     * and date-stamp flag keep their defaults.
     */
    public ScheduledReport(
        final ReportID reportID,
        final DataParams dataParams,
        final String title,
        final ReportExportType exportType,
        final ReportSchedulePeriod schedulePeriod,
        final ReportScheduleDeliveryMethodEnum deliveryMethod,
        final String[] recipients,
        final boolean centralized) {
        Preconditions.checkNotNull(reportID);
        Preconditions.checkNotNull(dataParams);
        Preconditions.checkNotNull(exportType);
        Preconditions.checkNotNull(schedulePeriod);
        Preconditions.checkNotNull(deliveryMethod);
        Preconditions.checkNotNull(recipients);
        Preconditions.checkArgument(recipients.length > 0);

        setReportID(reportID);
        setDataParams(dataParams);
        setTitle(title);
        setExportType(exportType);
        setSchedulePeriod(schedulePeriod);
        setDeliveryMethod(deliveryMethod);
        setRecipients(recipients);
        setCentralized(centralized);
    }

    /**
     * File-based form. It runs the same checks, but requires fileName and appendDateStamp instead
     * of recipients, which stay null. The null check on the Boolean runs before it is unboxed in
     * setAppendDateStamp.
     */
    public ScheduledReport(
        final ReportID reportID,
        final DataParams dataParams,
        final String title,
        final ReportExportType exportType,
        final ReportSchedulePeriod schedulePeriod,
        final ReportScheduleDeliveryMethodEnum deliveryMethod,
        final String fileName,
        final Boolean appendDateStamp,
        final boolean centralized) {
        Preconditions.checkNotNull(reportID);
        Preconditions.checkNotNull(dataParams);
        Preconditions.checkNotNull(exportType);
        Preconditions.checkNotNull(schedulePeriod);
        Preconditions.checkNotNull(deliveryMethod);
        Preconditions.checkNotNull(fileName);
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
    }

    public long getId() {
        return super.getId();
    }

    public ReportID getReportID() {
        return _reportID;
    }

    public void setReportID(final ReportID reportID) {
        _reportID = reportID;
    }

    /**
     * @return The title of the report.
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Sets the title, truncated to 100 characters.
     * 
     * @param title
     */
    public void setTitle(final String title) {
        _title = StringUtils.left(title, 100);
    }

    /**
     * Writes one "name=value" line per entry, each ending with a newline, in the map's iteration
     * order. Null values and empty strings are left out, so they come back absent rather than
     * empty. Dates, integers, doubles and commons-lang enums are converted through
     * StringDataUtils, and parseDataParams converts them back using the matching StringDataUtils
     * calls. Other values use toString. printer-list is recognised by name, so any other
     * List-valued parameter falls through to toString.
     */
    public void setDataParams(final DataParams dataParams) {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, Object> e : dataParams.getMap().entrySet()) {
            if (e.getValue() != null && !(e.getValue() instanceof String && ((String) e.getValue()).length() == 0)) {
                final String paramName = e.getKey();
                sb.append(paramName);
                sb.append(DATA_PARAM_NAME_VALUE_SEPARATOR);
                if (e.getValue() instanceof String) {
                    sb.append(((String) e.getValue()));
                }
                else if (e.getValue() instanceof Date) {
                    sb.append(StringDataUtils.dateToString((Date) e.getValue()));
                }
                else if (e.getValue() instanceof Integer) {
                    sb.append(StringDataUtils.intToString(((Integer) e.getValue()).intValue()));
                }
                else if (e.getValue() instanceof Double) {
                    sb.append(StringDataUtils.doubleToString(((Double) e.getValue()).doubleValue()));
                }
                else if (e.getValue() instanceof org.apache.commons.lang.enums.Enum) {
                    sb.append(StringDataUtils.enumToString((org.apache.commons.lang.enums.Enum) e.getValue()));
                }
                else if (paramName.equals("printer-list") && e.getValue() instanceof List) {
                    // special case for printer list param which are List<Long>
                    sb.append(StringDataUtils.listOfLongsToString((List<Long>) e.getValue()));
                }
                else {
                    // It's some string-able object, so just call toString on it
                    sb.append(e.getValue());
                }
                sb.append(DATA_PARAM_SEPARATOR);
            }
        }
        // The result passes through setRawDataParams, so the length cap applies here as well.
        setRawDataParams(sb.toString());
    }

    /**
     * Rebuilds DataParams from the raw text. Each line's name is matched against the report's
     * parameter definitions to learn its type. Lines with no matching definition, no "=" or an
     * empty value are skipped. dayOfMonth matters only for MONTHLY schedules.
     */
    public DataParams parseDataParams(final ReportDefinition report, final int dayOfMonth) {

        final DataParams params = new DataParams();

        // Null or blank raw text becomes "", which splits into a single empty entry that no named
        // definition matches. Only the date handling below can then add parameters.
        final String paramsString = StringUtils.trimToEmpty(getRawDataParams());

        for (final String paramNameVal : paramsString.split(DATA_PARAM_SEPARATOR)) {
            // The limit of 2 keeps any further "=" inside the value. An entry without "=" yields a
            // one-element array, which the length check below rejects.
            final String[] keyVal = paramNameVal.split(DATA_PARAM_NAME_VALUE_SEPARATOR, 2);

            // Find the matching param definition for the given name
            ParamDefinition param = null;
            String paramName = keyVal[0];
            for (final ParamDefinition pd : report.getParamDefinitions()) {
                if (paramName.equals(pd.getName())) {
                    param = pd;
                    break;
                }
            }

            // Now we know the type, convert the string to the object, or part
            // thereof
            if (param != null && keyVal.length > 1 && !keyVal[1].isEmpty()) {
                String value = keyVal[1];
                if (param.getDataType() == String.class) {
                    params.setParam(paramName, keyVal[1]);
                }
                else if (param.getDataType() == Date.class) {
                    params.setParam(paramName, StringDataUtils.stringToDate(value, null));
                }
                else if (param.getDataType() == Integer.class) {
                    params.setParam(paramName, StringDataUtils.stringToInt(value, -1));
                }
                else if (param.getDataType() == Boolean.class) {
                    params.setParam(paramName, StringDataUtils.stringToBoolean(value, false));
                }
                else if (param.getDataType() == Double.class) {
                    params.setParam(paramName, StringDataUtils.stringToDouble(value, -1));
                }
                else if (org.apache.commons.lang.enums.Enum.class.isAssignableFrom(param.getDataType())) {
                    params.setParam(paramName, StringDataUtils.stringToEnum(value, param.getDataType(), null));
                }
                else if (param.getName().equals("printer-list") && param.getDataType() == ArrayList.class) {
                    // special case for printer list param which are List<Long>
                    final String[] values = value.split(",");
                    final List<Long> l = new ArrayList<Long>();
                    for (int i = 0; i < values.length; i++) {
                        // This branch is reached only when the declared type is exactly ArrayList.
                        // Long.parseLong throws NumberFormatException on any empty or non-numeric
                        // item, as in "3,,4", and that aborts the whole parse.
                        l.add(Long.parseLong(values[i]));
                    }
                    params.setParam(paramName, l);
                }
            }
        }

        // Only keep show-only-users-with-no-activity when it is enabled
        if (params.paramExists("show-only-users-with-no-activity") &&
            !params.getBoolean("show-only-users-with-no-activity")) {
            params.getMap().remove("show-only-users-with-no-activity");
        }
        // Drop show-filters-in-header when it is enabled
        if (params.paramExists("show-filters-in-header") && params.getBoolean("show-filters-in-header") == Boolean.TRUE) {
            params.getMap().remove("show-filters-in-header");
        }

        // always set from-date and to-date, depending on schedule period
        if (hasParam(report.getParamDefinitions(), "from-date") && hasParam(report.getParamDefinitions(), "to-date")) {

            // The range is computed relative to the moment of parsing, not to the last run. It is
            // set only when the report defines both from-date and to-date, and it always overrides
            // values parsed from the raw text.
            final Date now = Calendar.getInstance().getTime();
            Date fromDate = null;
            Date toDate = null;

            // The period must be non-null at this point. DAILY is checked with ==, but the equals
            // calls that follow would throw NullPointerException on a null period.
            if (getSchedulePeriod() == ReportSchedulePeriod.DAILY) {
                fromDate = DateTimeUtils.getStartOfYesterday(now);
                toDate = DateTimeUtils.getEndOfYesterday(now);
            }
            else if (getSchedulePeriod().equals(ReportSchedulePeriod.WEEKLY)) { // last full week
                fromDate = DateTimeUtils.getStartOfLastFullWeek(now);
                toDate = DateTimeUtils.getLastSecondOfLastFullWeek(now);
            }
            else if (getSchedulePeriod().equals(ReportSchedulePeriod.FORTNIGHTLY)) {
                fromDate = DateTimeUtils.getStartOfLastFullFortnight(now);
                toDate = DateTimeUtils.getLastSecondOfLastFullFortnight(now);
            }
            else if (getSchedulePeriod().equals(ReportSchedulePeriod.MONTHLY)) {
                // Days 2 to 28 exist in every month, so only they select a period starting on that
                // day. Day 1 and any day outside 2 to 28 use the plain previous calendar month.
                if (dayOfMonth < 2 || dayOfMonth > 28) {
                    fromDate = DateTimeUtils.getStartOfLastMonth(now);
                    toDate = DateTimeUtils.getLastSecondOfLastMonth(now);
                }
                else {
                    // monthly period based on the given day of month
                    fromDate = DateTimeUtils.getLastMonthPeriod(now, dayOfMonth).get0();
                    // getLastMonthPeriod is called a second time with the same arguments to get
                    // the other end of the pair.
                    toDate = DateTimeUtils.getLastMonthPeriod(now, dayOfMonth).get1();
                }
            }
            else if (getSchedulePeriod().equals(ReportSchedulePeriod.QUARTERLY)) {
                fromDate = DateTimeUtils.getStartOfLastQuarter(now);
                toDate = DateTimeUtils.getEndOfLastQuarter(now);
            }
            else if (getSchedulePeriod().equals(ReportSchedulePeriod.YEARLY)) {
                fromDate = DateTimeUtils.getStartOfLastYear(now);
                toDate = DateTimeUtils.getEndOfLastYear(now);
            }
            // NONE, nothing

            params.setFromDate(fromDate);
            // For NONE, or any period not matched above, both dates stay null, and null is what
            // gets passed to setFromDate and setToDate.
            params.setToDate(toDate);
        }

        return params;
    }

    /**
     * Linear scan by exact name over a non-null array.
     */
    public boolean hasParam(final ParamDefinition[] params, final String paramName) {
        for (ParamDefinition param : params) {
            if (param.getName().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    public String getRawDataParams() {
        return _rawDataParams;
    }

    public void setRawDataParams(String rawDataParams) {
        // Ensure we don't store too much data
        _rawDataParams = StringUtils.left(rawDataParams, MAX_RAW_DATA_PARAMS_LENGTH);
    }

    public ReportSchedulePeriod getSchedulePeriod() {
        return _schedulePeriod;
    }

    public void setSchedulePeriod(final ReportSchedulePeriod period) {
        _schedulePeriod = period;
    }

    public ReportExportType getExportType() {
        return _exportType;
    }

    public void setExportType(final ReportExportType exportType) {
        _exportType = exportType;
    }

    /**
     * Null or blank raw text gives an empty array instead of a one-element array holding "".
     * Otherwise the text is split on newlines, so no stored recipient can itself contain a
     * newline.
     */
    public String[] getRecipients() {
        final String s = getRawRecipients();
        if (StringUtils.isBlank(s)) {
            return new String[] { };
        }
        return getRawRecipients().split(RECIPIENTS_SEPARATOR);
    }

    public void setRecipients(final String[] recipients) {
        // Recipients are joined with newlines and then cut to 1000 characters, so a long list may
        // lose trailing recipients or end with a partial one.
        setRawRecipients(StringUtils.join(recipients, RECIPIENTS_SEPARATOR));
    }

    public String getRawRecipients() {
        return _rawRecipients;
    }

    public void setRawRecipients(final String recipients) {
        _rawRecipients = StringUtils.left(recipients, 1000);
    }

    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    /**
     * How the report is delivered.
     * 
     * @param deliveryMethod The delivery method of the report.
     */
    public void setDeliveryMethod(final ReportScheduleDeliveryMethodEnum deliveryMethod) {
        _deliveryMethod = deliveryMethod;
    }

    public ReportScheduleDeliveryMethodEnum getDeliveryMethod() {
        return _deliveryMethod;
    }

    public boolean isAppendDateStamp() {
        return _appendDateStamp;
    }

    /**
     * Flag if the file name should be appended with a date stamp.
     * 
     * @param appendDateStamp flag
     */
    public void setAppendDateStamp(final boolean appendDateStamp) {
        _appendDateStamp = appendDateStamp;
    }

    public String getFileName() {
        return _fileName;
    }

    /**
     * File name used if the report is saved to a file.
     * 
     * @param fileName The file name.
     */
    public void setFileName(final String fileName) {
        _fileName = fileName;
    }

    /**
     * @return true if it is a centralized report.
     */
    public boolean isCentralized() {
        return _centralized;
    }

    /**
     * @param centralized if it is a centralized report.
     */
    public void setCentralized(boolean centralized) {
        _centralized = centralized;
    }

    /**
     * Omits title, export type, schedule period and the file settings.
     */
    public String toString() {
        return createToStringBuilder().append("id", getId()).append("reportID", getReportID()).append("dataParams",
            getRawDataParams()).append("recipients", getRawRecipients()).append("deliveryMethod", getDeliveryMethod())
            .toString();
    }
}
