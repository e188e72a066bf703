/*
 * Keeps the session user under the "USER" key of ThreadDetails, where the getter reads the same
 * key that the setter writes.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.util.ThreadDetails;

import javax.annotation.Nullable;

/**
 * Store the current session user as a thread variable.
 *
 * @see SessionManager
 */
public class SessionManagerImpl implements SessionManager {


    @Override
    @Nullable
    public String getSessionUser() {
        // The cast fails if something other than a String was stored under this key.
        return (String) ThreadDetails.getValue("USER");
    }

    @Override
    public void setSessionUser(@Nullable String sessionUser) {
        // A null user removes the entry instead of storing null.
        if (sessionUser == null) {
            ThreadDetails.removeValue("USER");
        } else {
            ThreadDetails.setValue("USER", sessionUser);
        }
    }


}
