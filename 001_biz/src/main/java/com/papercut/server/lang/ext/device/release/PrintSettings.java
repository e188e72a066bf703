/*
 * Holds the full print settings of a held job as an immutable value, filled through the nested
 * Builder, whose current values the private constructor copies field by field. Only paper size and
 * charged account may be unset; grayscale, copies and duplex always have a value. toUpdates turns
 * the settings into a PrintSettingUpdates that holds each set value, so they can be merged with a
 * user's changes or compared to them. Equality and hash cover all five fields, so two settings
 * built from the same values are equal.
 */
package com.papercut.server.lang.ext.device.release;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The complete print settings of a held job: paper size, colour mode, copies, duplex and, if assigned, the charged
 * account.
 */
public final class PrintSettings {
    @Nullable
    private final String _paperSize;
    private final boolean _grayscale;
    private final int _copies;
    private final boolean _duplex;
    @Nullable
    private final AccountInfo _accountInfo;

    private PrintSettings(Builder b) {
        _paperSize = b._paperSize;
        _grayscale = b._grayscale;
        _copies = b._copies;
        _duplex = b._duplex;
        _accountInfo = b._accountInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public String getPaperSize() {
        return _paperSize;
    }

    public boolean isGrayscale() {
        return _grayscale;
    }

    public int getCopies() {
        return _copies;
    }

    public boolean isDuplex() {
        return _duplex;
    }

    /**
     * @return the charged account, or empty if no account is assigned.
     */
    public Optional<AccountInfo> getAccountInfo() {
        // A null account means none was assigned, which is not the same as a personal account set
        // through chargedAccount.
        return Optional.ofNullable(_accountInfo);
    }

    /**
     * @return updates that set every setting to the value held here.
     */
    public PrintSettingUpdates toUpdates() {
        // Grayscale, duplex and copies are always added because primitives always hold a value;
        // settings from a fresh builder give three entries: false, false and 1.
        PrintSettingUpdates.Builder b = PrintSettingUpdates.builder()
                .set(PrintSettingType.GRAYSCALE, _grayscale)
                .set(PrintSettingType.DUPLEX, _duplex)
                .set(PrintSettingType.COPIES, _copies);
        // A null paper size or account is left out rather than stored as null, so contains on the
        // result reports false for it and get returns empty.
        if (_paperSize != null) {
            b.set(PrintSettingType.PAPER_SIZE, _paperSize);
        }
        if (_accountInfo != null) {
            b.set(PrintSettingType.ACCOUNT_INFO, _accountInfo);
        }
        return b.build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrintSettings)) {
            return false;
        }
        PrintSettings other = (PrintSettings) o;
        // Objects.equals covers a null paper size or account, with two nulls counting as equal.
        return _grayscale == other._grayscale && _copies == other._copies && _duplex == other._duplex
                && Objects.equals(_paperSize, other._paperSize) && Objects.equals(_accountInfo, other._accountInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_paperSize, _grayscale, _copies, _duplex, _accountInfo);
    }

    @Override
    public String toString() {
        return "PrintSettings[paperSize=" + _paperSize + ", grayscale=" + _grayscale + ", copies=" + _copies
                + ", duplex=" + _duplex + ", account=" + _accountInfo + "]";
    }

    /**
     * Builds {@link PrintSettings}.
     */
    public static final class Builder {
        @Nullable
        private String _paperSize;
        private boolean _grayscale;
        /**
         * Copies default to one, so settings built without calling copies print a single copy;
         * grayscale and duplex default to false.
         */
        private int _copies = 1;
        private boolean _duplex;
        @Nullable
        private AccountInfo _accountInfo;

        private Builder() {
        }

        public Builder paperSize(@Nullable String paperSize) {
            _paperSize = paperSize;
            return this;
        }

        public Builder grayscale(boolean grayscale) {
            _grayscale = grayscale;
            return this;
        }

        public Builder copies(int copies) {
            _copies = copies;
            return this;
        }

        public Builder duplex(boolean duplex) {
            _duplex = duplex;
            return this;
        }

        /**
         * Sets the charged account: the shared account with the given ID, or the personal account if the ID is null.
         */
        public Builder chargedAccount(@Nullable Long sharedAccountId, @Nullable String comment, boolean invoiced) {
            // A null ID selects the personal account, and the comment and invoiced arguments are
            // then dropped. The primitive invoiced is boxed into the shared account's Boolean, so
            // here it is never null.
            _accountInfo = sharedAccountId == null
                    ? AccountInfo.personalAccount()
                    : SharedAccountInfo.builder(sharedAccountId).comment(comment).invoiced(invoiced).build();
            return this;
        }

        public PrintSettings build() {
            // The constructor copies the builder's current values, so later builder calls do not
            // change settings already built.
            return new PrintSettings(this);
        }
    }
}
