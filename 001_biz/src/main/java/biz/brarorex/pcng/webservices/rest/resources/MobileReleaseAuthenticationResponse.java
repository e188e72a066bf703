/*
 * Immutable result of a mobile release login attempt, built only through static factories because
 * the constructor is private. Success results carry the real name and auth cookie. Failure results
 * carry an optional error message, display and MFA flags and an optional external authentication
 * URL, but never a name or cookie. Every failed and failedMfa overload funnels into the
 * five-argument failed, so alwaysDisplayError, requiresMfa and extAuthUrl default in one place to
 * false, false and null unless they are given.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import javax.annotation.Nullable;

public class MobileReleaseAuthenticationResponse {

    private final boolean _success;
    private final String _errorMsg;
    private final String _realname;
    private final String _authCookie;
    private final boolean _rememberMeEnabled;
    private final boolean _alwaysDisplayError;
    private final boolean _requiresMfa;
    private final String _extAuthUrl;

    /**
     * Parameter order differs from field order (errorMsg comes after authCookie), so positional
     * calls from new factories need care.
     */
    private MobileReleaseAuthenticationResponse(final boolean success,
                                                @Nullable final String realname,
                                                @Nullable final String authCookie,
                                                @Nullable final String errorMsg,
                                                final boolean rememberMeEnabled,
                                                final boolean alwaysDisplayError,
                                                final boolean requiresMfa,
                                                @Nullable final String extAuthUrl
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

    public static MobileReleaseAuthenticationResponse authenticated(final String realname,
                                                                    final String authCookie,
                                                                    final boolean rememberMeEnabled) {
        // Defaults requiresMfa to false, giving a plain successful login.
        return authenticated(realname, authCookie, rememberMeEnabled, false);
    }

    public static MobileReleaseAuthenticationResponse authenticated(final String realname,
                                                                    final String authCookie,
                                                                    final boolean rememberMeEnabled,
                                                                    final boolean requiresMfa) {
        // A success never has an error message, never forces the error display and never carries
        // an external auth URL.
        return new MobileReleaseAuthenticationResponse(true, realname, authCookie, null,
                rememberMeEnabled, false, requiresMfa, null);
    }

    public static MobileReleaseAuthenticationResponse failed(final boolean rememberMeEnabled) {
        return failed(null, rememberMeEnabled);
    }

    public static MobileReleaseAuthenticationResponse redirectToUnifiedAuth(final String unifiedAuthSSOUrl) {
        // Not marked as success and carries no message; rememberMe, display and MFA flags are all
        // false. It differs from a bare failure only by the non-null SSO URL.
        return new MobileReleaseAuthenticationResponse(false, null, null, null, false, false, false, unifiedAuthSSOUrl);
    }

    public static MobileReleaseAuthenticationResponse failed(@Nullable final String errorMsg, final boolean rememberMeEnabled) {
        return failed(errorMsg, rememberMeEnabled, false);
    }

    public static MobileReleaseAuthenticationResponse failedMfa(@Nullable final String errorMsg,
                                                                final boolean rememberMeEnabled,
                                                                final boolean alwaysDisplayError,
                                                                final boolean requiresMfa,
                                                                @Nullable final String extAuthUrl) {
        String msg = errorMsg;
        // When MFA is required, a non-null message is blanked to "" while null stays null. For
        // example, failedMfa("Invalid code", false, true, true, url) gives errorMsg "" with
        // requiresMfa true, whereas requiresMfa false keeps "Invalid code".
        if (msg != null && requiresMfa) {
            msg = "";
        }
        return failed(msg, rememberMeEnabled, alwaysDisplayError, requiresMfa, extAuthUrl);
    }

    public static MobileReleaseAuthenticationResponse failed(@Nullable final String errorMsg,
                                                             final boolean rememberMeEnabled,
                                                             final boolean alwaysDisplayError) {
        return failed(errorMsg, rememberMeEnabled, alwaysDisplayError, false, null);
    }

    public static MobileReleaseAuthenticationResponse failed(@Nullable final String errorMsg,
                                                             final boolean rememberMeEnabled,
                                                             final boolean alwaysDisplayError,
                                                             final boolean requiresMfa,
                                                             @Nullable final String extAuthUrl) {
        // Each failed and failedMfa call ends here, leaving realname and authCookie null.
        return new MobileReleaseAuthenticationResponse(false, null, null, errorMsg,
                rememberMeEnabled, alwaysDisplayError, requiresMfa, extAuthUrl);
    }

    public boolean isSuccess() {
        return _success;
    }

    /**
     * Null on every failure and redirect result.
     */
    @Nullable
    public String getRealname() {
        return _realname;
    }

    @Nullable
    public String getAuthCookie() {
        return _authCookie;
    }

    /**
     * Null on successes and unified-auth redirects; it can be "" after failedMfa with MFA
     * required.
     */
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

    /**
     * Set only by redirectToUnifiedAuth or by the five-argument failed and failedMfa.
     */
    @Nullable
    public String getExtAuthUrl() {
        return _extAuthUrl;
    }
}
