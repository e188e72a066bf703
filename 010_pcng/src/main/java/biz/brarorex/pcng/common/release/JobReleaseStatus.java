package biz.brarorex.pcng.common.release;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Travels as a table with one "status" key holding the enum constant's name.
 */
public class JobReleaseStatus {

    private static final Log logger = LogFactory.getLog(JobReleaseStatus.class);

    private static final String FIELD_STATUS = "status";

    public static enum StatusCode {
        Success,
        NotEnoughCredit,
        NoPotentialRedirectQueues
    }

    private StatusCode _status = StatusCode.Success;

    public JobReleaseStatus() { }

    /**
     * Null data, empty data or a blank status all leave the default Success in place.
     */
    public JobReleaseStatus(final Hashtable<String, Object> data) {
        if ((data == null) || (data.size() == 0)) {
            return;
        }

        // A non-String value under this key throws ClassCastException.
        final String valueStr = (String) data.get(FIELD_STATUS);
        if (StringUtils.isNotBlank(valueStr)) {
            StatusCode code = null;
            try {
                // valueOf matches names exactly, case included; any other text throws and is
                // caught here.
                code = StatusCode.valueOf(valueStr);
            } catch (Exception ignore) {
                // not a valid token. Ignore.
            }
            if (code == null) {
                // We received a status code that we don't understand.
                // Let's assume success. It's better than assuming an
                // error has happened when it might not have.
                logger.warn("Unknown job release status code: " +
                        valueStr + ". Assume success.");
                setStatus(StatusCode.Success);
            } else {
                setStatus(code);
            }
        }
    }

    public Hashtable<String, Object> saveToHashtable() {
        final Hashtable<String, Object> data = new Hashtable<String, Object>();
        // name() pairs with valueOf above, so renaming a constant makes peers sending the old name
        // be read as Success.
        data.put(FIELD_STATUS, getStatus().name());
        return data;
    }

    public StatusCode getStatus() {
        return _status;
    }

    public void setStatus(final StatusCode status) {
        if (status == null) {
            throw new IllegalArgumentException("Cannot have null status");
        }
        _status = status;
    }

    @Override
    public String toString() {
        final ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append(FIELD_STATUS, getStatus());
        return tsb.toString();
    }
}
