package biz.brarorex.pcng.common.release;

import java.util.Hashtable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The server's answer to a release station's authentication: an auth token on success, otherwise
 * an error message. Exchanged as a Hashtable keyed by the FIELD_ names.
 */
public class ReleaseStationAuthResponse
{
    private static final String FIELD_AUTH_TOKEN = "authToken";
    private static final String FIELD_ERROR_MESSAGE = "errorMessage";

    @Nullable
    private String _authToken;
    @Nullable
    private String _errorMessage;

    public ReleaseStationAuthResponse()
    {
    }

    public ReleaseStationAuthResponse(final Hashtable<String, Object> data)
    {
        _authToken = (String) data.get(FIELD_AUTH_TOKEN);
        _errorMessage = (String) data.get(FIELD_ERROR_MESSAGE);
    }

    /**
     * Null values are left out, as a Hashtable cannot hold them.
     */
    public Hashtable<String, Object> saveToHashtable()
    {
        final Hashtable<String, Object> data = new Hashtable<>(2);
        if (_authToken != null)
        {
            data.put(FIELD_AUTH_TOKEN, _authToken);
        }
        if (_errorMessage != null)
        {
            data.put(FIELD_ERROR_MESSAGE, _errorMessage);
        }
        return data;
    }

    /**
     * Authenticated when the server issued a token.
     */
    public boolean isAuthenticated()
    {
        return StringUtils.isNotBlank(_authToken);
    }

    @Nullable
    public String getAuthToken()
    {
        return _authToken;
    }

    public void setAuthToken(@Nullable final String authToken)
    {
        _authToken = authToken;
    }

    @Nullable
    public String getErrorMessage()
    {
        return _errorMessage;
    }

    public void setErrorMessage(@Nullable final String errorMessage)
    {
        _errorMessage = errorMessage;
    }
}
