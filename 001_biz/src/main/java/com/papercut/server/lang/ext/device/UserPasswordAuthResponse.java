package com.papercut.server.lang.ext.device;

/**
 * Username/password authentication response.
 */
public final class UserPasswordAuthResponse extends AuthResponse {
    private final String _error;

    /**
     * The realName argument becomes the base user name, which {@link #getRealUserName()} returns.
     */
    public UserPasswordAuthResponse(GeneralAuthStatus status, String error, String realName, int autoReleasedJobs) {
        super(status, realName, autoReleasedJobs);
        _error = error;
    }

    /**
     * The constructor takes only general statuses.
     */
    @Override
    public GeneralAuthStatus getStatus() {
        return (GeneralAuthStatus) super.getStatus();
    }

    /**
     * Error description.
     */
    public String getError() {
        return _error;
    }

    /**
     * The real user name used to log in.
     */
    public String getRealUserName() {
        return getUserName();
    }
}
