package com.papercut.device.web.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Decides whether a request to a module's device pages belongs to an authenticated session, and
 * fills the user session when it does.
 */
public interface SecurityProvider {

    /**
     * @return {@code true} if the request may go on.
     */
    boolean handle(HttpServletRequest request, HttpServletResponse response);
}
