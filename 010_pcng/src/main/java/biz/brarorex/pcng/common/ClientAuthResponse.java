/*
 * Holds the outcome of a client login: success flag, error message, real name, auth cookie,
 * feature flags, a multi-factor flag with its external URL, and an optional client token. Static
 * factories build the success, failure and multi-factor cases through one private constructor. The
 * response is turned into a Hashtable with saveToHashtable and rebuilt from one by the Hashtable
 * constructor, so the two must agree on the field keys. Names and cookies are trimmed on the way
 * in, so they are never null.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.AbstractResponse;

import java.util.Hashtable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ClientAuthResponse extends AbstractResponse

{
    /**
     * Map keys shared by saveToHashtable and the Hashtable constructor; renaming one breaks
     * reading of maps written with the old key.
     */
    private static final String FIELD_SUCCESS = "success";

    private static final String FIELD_ERROR_MSG = "error-msg";

    private static final String FIELD_REALNAME = "realname";

    private static final String FIELD_AUTH_COOKIE = "authCookie";

    private static final String FIELD_MOBILE_RELEASE_ENABLED = "isMobileReleaseEnabled";

    private static final String FIELD_REMEMBER_ME_ENABLED = "rememberMeEnabled";

    private static final String FIELD_MFA_REQUIRED = "mfaRequired";

    private static final String FIELD_EXT_AUTH_URL = "extAuthUrl";

    private static final String FIELD_CLIENT_TOKEN = "clientToken";

    /**
     * Always non-null, because every write goes through setRealName, which trims null to an empty
     * string.
     */
    private String _realName;

    /**
     * Trimmed to an empty string when null, so saveToHashtable can treat an empty cookie as
     * absent.
     */
    private String _authCookie;

    private boolean _mobileReleaseEnabled;

    private boolean _rememberMeEnabled;

    private boolean _mfaRequired;
    /**
     * Null unless a multi-factor failure or a read map supplies it.
     */
    private String  _extAuthUrl;
    /**
     * Not set by the constructor, so it stays null unless the three-argument newSuccess or the
     * Hashtable constructor assigns it.
     */
    private String  _clientToken;

    private ClientAuthResponse(final boolean success, final String realName, final String authCookie,
            final String errorMessage, final boolean mobileReleaseEnabled, final boolean rememberMeEnabled,
            final boolean mfaRequired, final @Nullable String extAuthUrl)


    {
        // The error message goes straight to the superclass here, not through the trimming
        // override below.
        super(success, errorMessage);

        setRealName(realName);

        _authCookie = StringUtils.trimToEmpty(authCookie);

        _mobileReleaseEnabled = mobileReleaseEnabled;
        _rememberMeEnabled = rememberMeEnabled;
        _mfaRequired = mfaRequired;
        _extAuthUrl = extAuthUrl;
    }

    /**
     * @param realName realName
     * @param authCookie authCookie
     * @return a new ClientAuthResponse instance, for a successful login
     */
    public static ClientAuthResponse newSuccess(final String realName, final String authCookie)
    {
        return new ClientAuthResponse(true, realName, authCookie, "", false, false, false, null);
    }

    /**
     * @param realName realName
     * @param authCookie authCookie
     * @param mobileReleaseEnabled mobile enabled
     * @param rememberMeEnabled remember me enabled
     * @return a new ClientAuthResponse instance, for a successful login
     */
    public static ClientAuthResponse newSuccess(final String realName, final String authCookie, final boolean mobileReleaseEnabled, final boolean rememberMeEnabled)
    {
        return new ClientAuthResponse(true, realName, authCookie, "", mobileReleaseEnabled, rememberMeEnabled, false, null);
    }

    /**
     * @param realName realName
     * @param authCookie authCookie
     * @param clientToken the token of the client's session, which the client sends back on later
     *                    calls to show it is the one that logged in; null sends none
     * @return a new ClientAuthResponse instance, for a successful login
     */
    public static ClientAuthResponse newSuccess(final String realName, final String authCookie, final @Nullable String clientToken)
    {
        // Reuses the two-argument success case, so both feature flags are false and only the token
        // is added.
        final ClientAuthResponse response = newSuccess(realName, authCookie);
        response._clientToken = clientToken;
        return response;
    }

    /**
     * @param errorMessage errorMessage
     * @return a new ClientAuthResponse instance, for a failed login
     */
    public static ClientAuthResponse newFail(final String errorMessage)
    {
        return new ClientAuthResponse(false, "", "", errorMessage, false, false, false, null);
    }

    /**
     * @param errorMessage errorMessage
     * @param rememberMeEnabled remember me enabled
     * @return a new ClientAuthResponse instance, for a failed login
     */
    public static ClientAuthResponse newFail(final String errorMessage, boolean rememberMeEnabled)
    {
        return new ClientAuthResponse(false, "", "", errorMessage, false, rememberMeEnabled, false, null);
    }

    /**
     * The only factory that sets the multi-factor flag; extAuthUrl is stored as given, null
     * included.
     */
    public static ClientAuthResponse newMfaFail(final String errorMessage, String extAuthUrl)
    {
        return new ClientAuthResponse(false, "", "", errorMessage, false, false, true, extAuthUrl);
    }

    public ClientAuthResponse(final Hashtable<String, Object> data)

    {
        // Starts from a failed, empty response, so any key missing from the map keeps that
        // default.
        this(false, "", "", "", false, false, false, null);

        // An empty map yields the failed default with no error message.
        if (data.size() == 0)
        {
            return;
        }

        // Each value is cast to its expected type; a value of another type throws
        // ClassCastException instead of being skipped.
        final Boolean isSuccess = (Boolean) data.get(FIELD_SUCCESS);

        if (isSuccess != null)
        {
            setSuccess(isSuccess);
        }

        String strValue = (String) data.get(FIELD_ERROR_MSG);

        if (strValue != null)
        {
            setErrorMessage(strValue);
        }

        strValue = (String) data.get(FIELD_REALNAME);

        if (strValue != null)
        {
            setRealName(strValue);
        }

        strValue = (String) data.get(FIELD_AUTH_COOKIE);

        if (strValue != null)
        {
            _authCookie = StringUtils.trimToEmpty(strValue);
        }

        final Boolean isMobileReleaseEnabled = (Boolean) data.get(FIELD_MOBILE_RELEASE_ENABLED);

        if (isMobileReleaseEnabled != null)
        {
            _mobileReleaseEnabled = isMobileReleaseEnabled;
        }

        final Boolean isRememberMeEnabled = (Boolean) data.get(FIELD_REMEMBER_ME_ENABLED);

        if (isRememberMeEnabled != null)
        {
            _rememberMeEnabled = isRememberMeEnabled;
        }

        final Boolean isMfaRequired = (Boolean) data.get(FIELD_MFA_REQUIRED);

        if (isMfaRequired != null)
        {
            setMfaRequired(isMfaRequired);
        }

        strValue = (String) data.get(FIELD_EXT_AUTH_URL);
        if (strValue != null)
        {
            setExtAuthUrl(strValue);
        }

        // Assigned as read without trimming; a missing key leaves the token null.
        _clientToken = (String) data.get(FIELD_CLIENT_TOKEN);
    }

    public Hashtable<String, Object> saveToHashtable()

    {
        // Hashtable grows past the initial capacity of two as more entries are put.
        final Hashtable<String, Object> data = new Hashtable<>(2);

        // Hashtable rejects null values, so each optional entry is either guarded or replaced with
        // an empty string.
        data.put(FIELD_SUCCESS, isSuccess());

        // An error message is written only for failures, and only when not blank.
        if (!isSuccess() && StringUtils.isNotBlank(getErrorMessage()))
        {
            data.put(FIELD_ERROR_MSG, getErrorMessage());
        }

        // Written always, since the real name is never null.
        data.put(FIELD_REALNAME, getRealName());

        if (StringUtils.isNotBlank(getAuthCookie()))
        {
            data.put(FIELD_AUTH_COOKIE, getAuthCookie());
        }

        data.put(FIELD_MOBILE_RELEASE_ENABLED, _mobileReleaseEnabled);

        data.put(FIELD_REMEMBER_ME_ENABLED, _rememberMeEnabled);

        data.put(FIELD_MFA_REQUIRED, _mfaRequired);

        // A null URL is written as an empty string, so reading the map back gives an empty string,
        // not null.
        data.put(FIELD_EXT_AUTH_URL, _extAuthUrl == null ? "" : _extAuthUrl);

        // For example, a token of "  " is left out, and reading the map back gives a null token.
        if (StringUtils.isNotBlank(_clientToken))
        {
            data.put(FIELD_CLIENT_TOKEN, _clientToken);
        }

        return data;
    }

    @Override
    public void setErrorMessage(final String errorMessage)
    {
        // Trims the message, turning null into an empty string, for calls that go through this
        // override.
        super.setErrorMessage(StringUtils.trimToEmpty(errorMessage));
    }

    public String getRealName()
    {
        return _realName;
    }

    public void setRealName(final String realName)
    {
        this._realName = StringUtils.trimToEmpty(realName);
    }

    public final String  getAuthCookie()
    {
        return _authCookie;
    }

    public boolean isMfaRequired()
    {
        return _mfaRequired;
    }

    public void setMfaRequired(final boolean mfaRequired)
    {
        this._mfaRequired = mfaRequired;
    }

    @Nullable
    public String getClientToken()
    {
        return _clientToken;
    }

    @Nullable
    public String getExtAuthUrl()
    {
        return _extAuthUrl;
    }

    /**
     * Stored without trimming, unlike the real name and cookie.
     */
    public void setExtAuthUrl(final String extAuthUrl)
    {
        this._extAuthUrl = extAuthUrl;
    }
}
