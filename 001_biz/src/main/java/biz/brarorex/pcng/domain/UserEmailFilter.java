/*
 * Holds a set of optional email-record criteria: username, whether a user is populated, email,
 * nonce, verification status and a cutoff time for when verification was sent. Values are gathered
 * on the mutable nested Builder, started either from one of the outer class's static shortcut
 * methods or from Builder.newInstance. Calling build copies them into final fields. A criterion
 * that was never set stays null.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class UserEmailFilter {

    @Nullable
    private final String _username;
    /**
     * Boxed so that null stays distinct from an explicit false.
     */
    @Nullable
    private final Boolean _userPopulated;
    @Nullable
    private final String _email;
    @Nullable
    private final String _nonce;
    @Nullable
    private final EmailVerificationStatus _verificationStatus;
    @Nullable
    private final Date _verificationSentTimeBefore;

    /**
     * Protected, so instances come from Builder.build or a subclass. It reads the builder's values
     * once, so later setter calls on that builder leave this filter unchanged.
     */
    protected UserEmailFilter(final Builder builder) {
        _email = builder._email;
        _username = builder._username;
        _userPopulated = builder._userPopulated;
        _nonce = builder._nonce;
        _verificationStatus = builder._verificationStatus;
        _verificationSentTimeBefore = builder._verificationSentTimeBefore;
    }

    @CheckForNull
    public String getUsername() {
        return _username;
    }

    @CheckForNull
    public Boolean isUserPopulated() {
        return _userPopulated;
    }

    @CheckForNull
    public String getEmail() {
        return _email;
    }

    @CheckForNull
    public String getNonce() {
        return _nonce;
    }

    @CheckForNull
    public EmailVerificationStatus getVerificationStatus() {
        return _verificationStatus;
    }

    @CheckForNull
    public Date getVerificationSentTimeBefore() {
        return _verificationSentTimeBefore;
    }


    /**
     * Each static shortcut starts a fresh builder with one criterion already set. For example,
     * username("u").nonce("n").build() yields a filter with those two values and the other four
     * null.
     */
    public static Builder username(final String username) {
        return Builder.newInstance().username(username);
    }

    public static Builder userPopulated(final boolean userPopulated) {
        return Builder.newInstance().userPopulated(userPopulated);
    }

    public static Builder email(final String email) {
        return Builder.newInstance().email(email);
    }

    public static Builder nonce(final String nonce) {
        return Builder.newInstance().nonce(nonce);
    }

    public static Builder verificationStatus(final EmailVerificationStatus status) {
        return Builder.newInstance().verificationStatus(status);
    }

    /**
     * Sets the same field as Builder.verificationSentTimeBefore.
     */
    public static Builder verificationSentTimBefore(final Date time) {
        return Builder.newInstance().verificationSentTimeBefore(time);
    }


    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).
                append("username", _username).
                append("userPopulated", _userPopulated).
                append("email", _email).
                append("nonce", _nonce).
                append("verificationStatus", _verificationStatus).
                append("verificationSentTimeBefore", _verificationSentTimeBefore).
                toString();
    }

    /**
     * Each setter overwrites its field and returns this, so calls chain and the last call for a
     * field wins. build may be called repeatedly, and each call makes a new filter from the values
     * current at that moment.
     */
    public static class Builder {
        @Nullable
        private String _username;
        @Nullable
        private Boolean _userPopulated;
        @Nullable
        private String _email;
        @Nullable
        private String _nonce;
        @Nullable
        private EmailVerificationStatus _verificationStatus;
        @Nullable
        private Date _verificationSentTimeBefore;

        protected Builder() {
        }

        public static Builder newInstance() {
            return new Builder();
        }


        public Builder username(final String username) {
            _username = username;
            return this;
        }

        /**
         * The primitive is autoboxed, so once this setter is called the field is never null.
         */
        public Builder userPopulated(final boolean userPopulated) {
            _userPopulated = userPopulated;
            return this;
        }

        public Builder email(final String email) {
            _email = email;
            return this;
        }

        public Builder nonce(final String nonce) {
            _nonce = nonce;
            return this;
        }

        public Builder verificationStatus(final EmailVerificationStatus status) {
            _verificationStatus = status;
            return this;
        }

        public Builder verificationSentTimeBefore(final Date verificationSentTimeBefore) {
            _verificationSentTimeBefore = verificationSentTimeBefore;
            return this;
        }

        public UserEmailFilter build() {
            return new UserEmailFilter(this);
        }
    }
}
