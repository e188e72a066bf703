package com.papercut.server.lang.service;

import com.papercut.server.lang.User;

import javax.annotation.Nullable;

/**
 * User lookups shared with device integrations.
 */
public interface UserManager {

    /**
     * @return the user, or null if there is no such user
     */
    @Nullable
    User getUser(@Nullable String userName);

    boolean userExists(String userName);

    /**
     * @return the user name as it is stored, from the name given by the network (for example with
     *         the domain part removed)
     */
    String normaliseNetworkUsername(String networkUsername);
}
