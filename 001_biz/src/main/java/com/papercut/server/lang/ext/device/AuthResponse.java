package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.Nullable;

/**
 * Holder for the result of an authentication attempt.
 */
public class AuthResponse {
    private final AuthStatus _status;
    @Nullable
    private final String _userName;
    private final int _autoReleasedJobs;
    private final boolean _obtainCredentials;

    public AuthResponse(AuthStatus status, @Nullable String userName, int autoReleasedJobs) {
        this(status, userName, autoReleasedJobs, false);
    }

    /**
     * @param obtainCredentials whether the device should obtain the user's credentials so they can be cached.
     */
    public AuthResponse(AuthStatus status, @Nullable String userName, int autoReleasedJobs, boolean obtainCredentials) {
        _status = status;
        _userName = userName;
        _autoReleasedJobs = autoReleasedJobs;
        _obtainCredentials = obtainCredentials;
    }

    /**
     * @return a failed response with no user.
     */
    public static AuthResponse failed() {
        return new AuthResponse(GeneralAuthStatus.FAILED, null, 0);
    }

    /**
     * Only {@link GeneralAuthStatus#SUCCESS} counts as success; every card/ID follow-up status reports false.
     */
    public boolean isSuccess() {
        return _status == GeneralAuthStatus.SUCCESS;
    }

    public AuthStatus getStatus() {
        return _status;
    }

    @Nullable
    public String getUserName() {
        return _userName;
    }

    public int getAutoReleasedJobs() {
        return _autoReleasedJobs;
    }

    public boolean isObtainCredentials() {
        return _obtainCredentials;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("status", _status)
                .append("userName", _userName)
                .append("autoReleasedJobs", _autoReleasedJobs)
                .append("obtainCredentials", _obtainCredentials)
                .toString();
    }
}
