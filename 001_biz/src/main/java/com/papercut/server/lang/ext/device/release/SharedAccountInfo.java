/*
 * Represents an immutable charge to one shared account, extending AccountInfo, made through a
 * Builder that takes the account ID up front and the optional comment and invoice flag after. It
 * answers true to isShared and returns itself from sharedAccount, so callers can tell it from the
 * personal account without a cast. Equality needs all three fields to match.
 */
package com.papercut.server.lang.ext.device.release;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A shared account a held print job is charged to, with the optional comment and invoice option.
 */
public final class SharedAccountInfo extends AccountInfo {
    private static final long serialVersionUID = 1L;

    private final long _accountId;
    @Nullable
    private final String _comment;
    @Nullable
    private final Boolean _invoiced;

    private SharedAccountInfo(long accountId, @Nullable String comment, @Nullable Boolean invoiced) {
        _accountId = accountId;
        _comment = comment;
        _invoiced = invoiced;
    }

    public static Builder builder(long accountId) {
        return new Builder(accountId);
    }

    public long getAccountId() {
        return _accountId;
    }

    public Optional<String> getComment() {
        return Optional.ofNullable(_comment);
    }

    /**
     * A null flag means no invoice option was given, which differs from false; the getter then
     * returns empty.
     */
    public Optional<Boolean> getInvoiced() {
        return Optional.ofNullable(_invoiced);
    }

    @Override
    public boolean isShared() {
        return true;
    }

    @Override
    public Optional<SharedAccountInfo> sharedAccount() {
        return Optional.of(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SharedAccountInfo)) {
            return false;
        }
        SharedAccountInfo other = (SharedAccountInfo) o;
        // Account 7 with comment null and account 7 with comment "x" are not equal, since the
        // comment and invoice flag count along with the ID.
        return _accountId == other._accountId && Objects.equals(_comment, other._comment)
                && Objects.equals(_invoiced, other._invoiced);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_accountId, _comment, _invoiced);
    }

    @Override
    public String toString() {
        return "shared[" + _accountId + ", comment=" + _comment + ", invoiced=" + _invoiced + "]";
    }

    /**
     * Builds {@link SharedAccountInfo}.
     */
    public static final class Builder {
        private final long _accountId;
        @Nullable
        private String _comment;
        @Nullable
        private Boolean _invoiced;

        private Builder(long accountId) {
            _accountId = accountId;
        }

        public Builder comment(@Nullable String comment) {
            _comment = comment;
            return this;
        }

        public Builder invoiced(@Nullable Boolean invoiced) {
            _invoiced = invoiced;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * make several accounts.
         */
        public SharedAccountInfo build() {
            return new SharedAccountInfo(_accountId, _comment, _invoiced);
        }
    }
}
