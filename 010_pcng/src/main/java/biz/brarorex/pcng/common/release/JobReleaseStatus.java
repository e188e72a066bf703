/*
 * Carries the outcome of a job release as a status code plus optional details of the printers in
 * error, and converts it to and from a Hashtable of strings and vectors. The Hashtable constructor
 * reads the status name and falls back to Success for names it cannot match. It rebuilds the error
 * info only when both the printer ids and the printer status are present. saveToHashtable writes
 * the status name and, when error info is set, the ids as decimal strings and the printer status
 * name, so its output can feed back into the constructor.
 */
package biz.brarorex.pcng.common.release;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobReleaseStatus {

    private static final Log logger = LogFactory.getLog(JobReleaseStatus.class);

    private static final String FIELD_STATUS = "status";

    private static final String FIELD_ERROR_PRINTER_IDS = "errorPrinterIds";
    private static final String FIELD_ERROR_PRINTER_STATUS = "errorPrinterStatus";

    /**
     * Which printers stopped a release with {@link ReleaseStatusCode#QueueInError}, and their state.
     */
    public static class ReleaseStatusErrorInfo {
        private final Set<Long> _printerIds;
        private final ReleasePrinterStatus _printerStatus;

        public ReleaseStatusErrorInfo(final Set<Long> printerIds, final ReleasePrinterStatus printerStatus) {
            _printerIds = printerIds;
            _printerStatus = printerStatus;
        }

        public Set<Long> getPrinterIds() {
            return _printerIds;
        }

        public ReleasePrinterStatus getPrinterStatus() {
            return _printerStatus;
        }
    }

    /**
     * A missing or blank status field leaves this default in place, and setStatus refuses null, so
     * getStatus never returns null.
     */
    private ReleaseStatusCode _status = ReleaseStatusCode.Success;

    @Nullable
    private ReleaseStatusErrorInfo _errorInfo;

    public JobReleaseStatus() { }

    public JobReleaseStatus(final Hashtable<String, Object> data) {
        // A null or empty table gives Success with no error info.
        if ((data == null) || (data.size() == 0)) {
            return;
        }

        final String valueStr = (String) data.get(FIELD_STATUS);
        if (StringUtils.isNotBlank(valueStr)) {
            ReleaseStatusCode code = null;
            try {
                code = ReleaseStatusCode.valueOf(valueStr);
            } catch (Exception ignore) {
                // not a valid token. Ignore.
            }
            // valueOf throws for any name it cannot match, and the catch leaves code null; for
            // example "Sucess" logs a warning and becomes Success.
            if (code == null) {
                // We received a status code that we don't understand.
                // Let's assume success. It's better than assuming an
                // error has happened when it might not have.
                logger.warn("Unknown job release status code: " +
                        valueStr + ". Assume success.");
                setStatus(ReleaseStatusCode.Success);
            } else {
                setStatus(code);
            }
        }

        // Printer ids travel as strings, as XML-RPC has no long type.
        final Vector<?> printerIds = (Vector<?>) data.get(FIELD_ERROR_PRINTER_IDS);
        final String printerStatus = (String) data.get(FIELD_ERROR_PRINTER_STATUS);
        if (printerIds != null && printerStatus != null) {
            final Set<Long> ids = new LinkedHashSet<Long>();
            // Each element goes through toString and Long.valueOf, so a Vector of "12", "7", "12"
            // becomes {12, 7} in first-seen order; a non-numeric entry throws
            // NumberFormatException out of the constructor.
            for (final Object id : printerIds) {
                ids.add(Long.valueOf(id.toString()));
            }
            ReleasePrinterStatus status;
            try {
                // An unrecognised printer status name becomes UNKNOWN, so the error info is still
                // kept.
                status = ReleasePrinterStatus.valueOf(printerStatus);
            } catch (IllegalArgumentException e) {
                status = ReleasePrinterStatus.UNKNOWN;
            }
            _errorInfo = new ReleaseStatusErrorInfo(ids, status);
        }
    }

    public Hashtable<String, Object> saveToHashtable() {
        final Hashtable<String, Object> data = new Hashtable<String, Object>();
        // Always written, because _status cannot be null.
        data.put(FIELD_STATUS, getStatus().name());
        if (_errorInfo != null) {
            final Vector<String> printerIds = new Vector<String>();
            // Ids go out as strings so the constructor's toString and Long.valueOf path reads them
            // back.
            for (final Long id : _errorInfo.getPrinterIds()) {
                printerIds.add(id.toString());
            }
            data.put(FIELD_ERROR_PRINTER_IDS, printerIds);
            data.put(FIELD_ERROR_PRINTER_STATUS, _errorInfo.getPrinterStatus().name());
        }
        return data;
    }

    public ReleaseStatusCode getStatus() {
        return _status;
    }

    public void setStatus(final ReleaseStatusCode status) {
        if (status == null) {
            throw new IllegalArgumentException("Cannot have null status");
        }
        _status = status;
    }

    @Nullable
    public ReleaseStatusErrorInfo getErrorInfo() {
        return _errorInfo;
    }

    public void setErrorInfo(@Nullable final ReleaseStatusErrorInfo errorInfo) {
        _errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // Only the status is shown; the error info is not.
        final ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append(FIELD_STATUS, getStatus());
        return tsb.toString();
    }
}
