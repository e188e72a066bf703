package com.papercut.server.lang.ext.device.release;

import java.io.Serializable;
import java.util.Optional;

/**
 * The account a held print job is charged to: the personal account or a {@link SharedAccountInfo shared account}.
 */
public class AccountInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final AccountInfo PERSONAL = new AccountInfo();

    AccountInfo() {
    }

    public static AccountInfo personalAccount() {
        return PERSONAL;
    }

    public boolean isPersonal() {
        return !isShared();
    }

    public boolean isShared() {
        return false;
    }

    /**
     * @return the shared account details, or empty for the personal account.
     */
    public Optional<SharedAccountInfo> sharedAccount() {
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == AccountInfo.class;
    }

    @Override
    public int hashCode() {
        return AccountInfo.class.hashCode();
    }

    @Override
    public String toString() {
        return "personal";
    }
}
