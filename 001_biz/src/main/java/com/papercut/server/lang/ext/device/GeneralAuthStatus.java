/*
 * Fixed set of general authentication outcomes; each constant stores a readable sentence that
 * getDescription returns to callers of the AuthStatus interface.
 */
package com.papercut.server.lang.ext.device;

/**
 * General authentication result codes.
 */
public enum GeneralAuthStatus implements AuthStatus {
    SUCCESS("Success."),
    USER_DISABLED("User disabled."),
    ACCESS_DENIED("Access denied."),
    FAILED("Invalid login."),
    NOT_LICENSED("Device not licensed.");

    private final String _description;

    GeneralAuthStatus(String description) {
        _description = description;
    }

    @Override
    public String getDescription() {
        return _description;
    }
}
