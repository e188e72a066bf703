package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.util.ThreadDetails;

/**
 * A SessionManager implementation that keeps the session user in the current thread's details.
 */
public class SessionManagerImpl implements SessionManager {

    public String getSessionUser() {
        // The session user is kept per thread and is only seen by code on the thread that set it.
        return (String) ThreadDetails.getValue("USER");
    }

    public void setSessionUser(String sessionUser) {
        ThreadDetails.setValue("USER", sessionUser);
    }
}
