package com.papercut.server.lang;

import javax.annotation.Nullable;

/**
 * The user details shared with device integrations.
 */
public interface User {

    String getUserName();

    String getFullName();

    String getEmail();

    @Nullable
    String getHomeDirectory();

    /**
     * @return true if the user has a card PIN set
     */
    boolean isCardPin();

    @Nullable
    String getDecryptedCardPin();
}
