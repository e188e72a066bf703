/*
 * Immutable snapshot of the user at a device, created only through the nested Builder because the
 * constructor is private. builder(username) fixes the username, optional with... calls set the
 * escrow transaction, shared account and charged account ids, and build() copies the builder's
 * current values into a new instance. A null or omitted charged-account list becomes an empty
 * list, so getChargedAccountIds never returns null.
 */
package com.papercut.server.lang.ext.device;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The user logged in at a device, with the escrow transaction and accounts of the user's current session, if any.
 */
public final class DeviceUserInfo {

    @Nullable
    private final String _username;
    @Nullable
    private final String _escrowTransactionId;
    @Nullable
    private final Long _sharedAccountId;
    private final List<Long> _chargedAccountIds;

    private DeviceUserInfo(Builder builder) {
        _username = builder._username;
        _escrowTransactionId = builder._escrowTransactionId;
        _sharedAccountId = builder._sharedAccountId;
        // The list is stored by reference as given to withChargedAccountIds, so changes the caller
        // later makes to that list show through here.
        _chargedAccountIds = builder._chargedAccountIds;
    }

    public static Builder builder(@Nullable String username) {
        return new Builder(username);
    }

    @Nullable
    public String getUsername() {
        return _username;
    }

    @Nullable
    public String getEscrowTransactionId() {
        return _escrowTransactionId;
    }

    /**
     * @return the shared account charged in the session, or null for the user's personal account
     */
    @Nullable
    public Long getSharedAccountId() {
        return _sharedAccountId;
    }

    public List<Long> getChargedAccountIds() {
        return _chargedAccountIds;
    }

    public static final class Builder {
        private final String _username;
        private String _escrowTransactionId;
        private Long _sharedAccountId;
        private List<Long> _chargedAccountIds = Collections.emptyList();

        private Builder(@Nullable String username) {
            _username = username;
        }

        public Builder withEscrowTransactionId(@Nullable String escrowTransactionId) {
            _escrowTransactionId = escrowTransactionId;
            return this;
        }

        public Builder withSharedAccountId(@Nullable Long sharedAccountId) {
            _sharedAccountId = sharedAccountId;
            return this;
        }

        public Builder withChargedAccountIds(@Nullable List<Long> chargedAccountIds) {
            // Null maps to Collections.emptyList(), which is immutable, so callers reading an
            // unset list cannot add to it.
            _chargedAccountIds = chargedAccountIds == null ? Collections.emptyList() : chargedAccountIds;
            return this;
        }

        public DeviceUserInfo build() {
            // Each call makes a new instance from the builder's fields at that moment, so further
            // with... calls on the same builder do not change instances already built.
            return new DeviceUserInfo(this);
        }
    }
}
