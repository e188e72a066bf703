package com.papercut.server.lang.ext.device;

/**
 * A common type for {@link GeneralAuthStatus} and {@link CardIDAuthResponse.CardIDAuthStatus}, so an
 * {@link AuthResponse} can hold either.
 */
public interface AuthStatus {
    String name();

    /**
     * @return short description of the status. This is displayed in the audit log and reporting.
     */
    String getDescription();
}
