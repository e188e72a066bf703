/*
 * Holds the immutable result of a mobile release sign-in attempt, built only through the static
 * factories because the constructor is private. Success factories set the real name and auth
 * cookie with a null error and alwaysDisplayError false. Failure factories leave the name and
 * cookie null. The failure overloads fill in false and null defaults and all chain down to the
 * five-argument failed, which is the only failure path into the constructor.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import javax.annotation.Nullable;

public class MobileReleaseAuthenticationResponse {
    private final boolean _success;
    private final String _errorMsg;
    private final String _realname;
    /**
     * Null on every failure response; only the authenticated factories set it.
     */
    private final String _authCookie;
    private final boolean _rememberMeEnabled;
    private final boolean _alwaysDisplayError;
    private final boolean _requiresMfa;
    private final String _extAuthUrl;

    /**
     * Parameter order differs from field order (authCookie before errorMsg), so callers of this
     * constructor must match positions carefully.
     */
    private MobileReleaseAuthenticationResponse(boolean success,
                                                @Nullable String realname,
                                                @Nullable String authCookie,
                                                @Nullable String errorMsg,
                                                boolean rememberMeEnabled,
                                                boolean alwaysDisplayError,
                                                boolean requiresMfa,
                                                @Nullable String extAuthUrl
    ) {
        _success = success;
        _realname = realname;
        _authCookie = authCookie;
        _errorMsg = errorMsg;
        _rememberMeEnabled = rememberMeEnabled;
        _alwaysDisplayError = alwaysDisplayError;
        _requiresMfa = requiresMfa;
        _extAuthUrl = extAuthUrl;
    }

    public static MobileReleaseAuthenticationResponse authenticated(String realname,
                                                                     String authCookie,
                                                                     boolean rememberMeEnabled
    ) {
        // Defaults requiresMfa to false, so a plain success never signals a further MFA step.
        return authenticated(realname, authCookie, rememberMeEnabled, false);
    }
    public static MobileReleaseAuthenticationResponse authenticated(String realname,
                                                                     String authCookie,
                                                                     boolean rememberMeEnabled,
                                                                     boolean requiresMfa
    ) {
        // A success never carries an error or an external auth URL, and alwaysDisplayError is
        // always false.
        return new MobileReleaseAuthenticationResponse(true, realname, authCookie, null, rememberMeEnabled, false, requiresMfa,
                                                       null);
    }

    public static MobileReleaseAuthenticationResponse failed(boolean rememberMeEnabled) {
        // The error message is null, leaving the client to show its own text.
        return failed(null, rememberMeEnabled);
    }

    public static MobileReleaseAuthenticationResponse failed(@Nullable String errorMsg,
                                                             boolean rememberMeEnabled
    ) {
        // alwaysDisplayError defaults to false here.
        return failed(errorMsg, rememberMeEnabled, false);
    }

    public static MobileReleaseAuthenticationResponse failedMfa(@Nullable String errorMsg,
                                                                boolean rememberMeEnabled,
                                                                boolean alwaysDisplayError,
                                                                boolean requiresMfa,
                                                                @Nullable String extAuthUrl
    ) {
        // When MFA is required, any error message is replaced by an empty one.
        String msg = errorMsg;
        // A null message stays null; "Bad code" with requiresMfa true becomes "", and with
        // requiresMfa false stays "Bad code".
        if (msg != null && requiresMfa) {
            msg = "";
        }
        return failed(msg, rememberMeEnabled, alwaysDisplayError, requiresMfa, extAuthUrl);
    }

    public static MobileReleaseAuthenticationResponse failed(@Nullable String errorMsg,
                                                             boolean rememberMeEnabled,
                                                             boolean alwaysDisplayError
    ) {
        // Defaults requiresMfa to false and extAuthUrl to null.
        return failed(errorMsg, rememberMeEnabled, alwaysDisplayError, false, null);
    }

    public static MobileReleaseAuthenticationResponse failed(@Nullable String errorMsg,
                                                             boolean rememberMeEnabled,
                                                             boolean alwaysDisplayError,
                                                             boolean requiresMfa,
                                                             @Nullable String extAuthUrl
    ) {
        // Success is false, and the name and cookie are null, for every failure response.
        return new MobileReleaseAuthenticationResponse(false, null, null, errorMsg, rememberMeEnabled, alwaysDisplayError
            , requiresMfa, extAuthUrl);
    }

    public boolean isSuccess() {
        return _success;
    }

    @Nullable
    public String getRealname() {
        return _realname;
    }

    @Nullable
    public String getAuthCookie() {
        return _authCookie;
    }

    @Nullable
    public String getErrorMsg() {
        return _errorMsg;
    }

    public boolean isRememberMeEnabled() {
        return _rememberMeEnabled;
    }

    public boolean isAlwaysDisplayError() {
        return _alwaysDisplayError;
    }

    public boolean isRequiresMfa() {
        return _requiresMfa;
    }

    @Nullable
    public String getExtAuthUrl() {
        return _extAuthUrl;
    }
}
