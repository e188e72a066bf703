package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.AbstractResponse;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Result of a print popup update: success, whether the client may offer a retry, and the error
 * text. Exchanged as a Hashtable keyed by the FIELD_ names.
 */
public class ClientJobUpdateResponse extends AbstractResponse
{
    private static final String FIELD_SUCCESS = "success";
    private static final String FIELD_ALLOW_RETRY = "allow-retry";
    private static final String FIELD_ERROR_MSG = "error-msg";

    private boolean _allowRetry;

    public ClientJobUpdateResponse(final boolean success, final boolean allowRetry, final String errorMessage)
    {
        super(success, StringUtils.trimToEmpty(errorMessage));
        _allowRetry = allowRetry;
    }

    /**
     * Missing keys read as a failure that may be retried, with no message.
     */
    public ClientJobUpdateResponse(final Hashtable<String, Object> data)
    {
        this(Boolean.TRUE.equals(data.get(FIELD_SUCCESS)),
                !Boolean.FALSE.equals(data.get(FIELD_ALLOW_RETRY)),
                (String) data.get(FIELD_ERROR_MSG));
    }

    public Hashtable<String, Object> saveToHashtable()
    {
        final Hashtable<String, Object> data = new Hashtable<>(3);
        data.put(FIELD_SUCCESS, isSuccess());
        data.put(FIELD_ALLOW_RETRY, _allowRetry);
        // A Hashtable cannot hold null, so a missing message is sent as "".
        data.put(FIELD_ERROR_MSG, StringUtils.defaultString(getErrorMessage()));
        return data;
    }

    public boolean isAllowRetry()
    {
        return _allowRetry;
    }
}
