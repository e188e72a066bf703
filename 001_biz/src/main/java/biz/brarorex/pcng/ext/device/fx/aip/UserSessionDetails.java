/*
 * Holds the details of an authenticated user's session as a tree of immutable values. A
 * UserSession carries a session id, a User and an Account, and the User carries a UserProfile with
 * optional UserLimits. Annotated fields are written by Jackson under hyphenated names such as
 * user-session and session-id. Each class also has a no-arg constructor that delegates with null,
 * or false for the flag.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Details of the session for an authenticated user.
 */
public class UserSessionDetails {
    /**
     * Null when built through the no-arg constructor.
     */
    @JsonProperty("user-session") final UserSession userSession;
    
    public UserSessionDetails() {
        this(null);
    }

    public UserSessionDetails(final UserSession userSession) {
        this.userSession = userSession;
    }
    
    /**
     * status is set to ok by both constructors; nothing in these classes stores any other value.
     */
    static class UserSession {
        final String status;
        @JsonProperty("session-id") final String sessionId;
        @JsonProperty("user-details") final User userInfo;
        @JsonProperty("account-details") final Account accountInfo;

        public UserSession() {
            this(null, null, null);
        }
        
        public UserSession(final String sessionId, final User userInfo, final Account accountInfo) {
            this.status = "ok";
            this.sessionId = sessionId;
            this.userInfo = userInfo;
            this.accountInfo = accountInfo;
        }
    }

    /**
     * selectionRequired defaults to false, while the id and name default to null.
     */
    static class Account {
        @JsonProperty("selection-required") final boolean selectionRequired;
        @JsonProperty("account-id") final Long accountId;
        @JsonProperty("account-name") final String accountName;
        
        public Account() {
            this(false, null, null);
        }
        
        public Account(final boolean selectionRequired, final Long accountId, final String accountName) {
            this.selectionRequired = selectionRequired;
            this.accountId = accountId;
            this.accountName = accountName;
        }
    }
    
    /**
     * The user id is kept in the field called name.
     */
    static class User {
        @JsonProperty("user-id") final String name;
        @JsonProperty("display-name") final String displayName;
        @JsonProperty("email-id") final String email;
        @JsonProperty("home-directory") final String homeDirectory;
        final UserProfile profile;

        public User() {
            this(null, null, null, null, null);
        }

        public User(final String name, final String displayName, final String email, final String homeDirectory,
                final UserProfile profile) {
            this.name = name;
            this.displayName = displayName;
            this.email = email;
            // Forward slashes become backslashes, so a/b/c is stored as a\b\c. A null directory
            // stays null.
            this.homeDirectory = (homeDirectory != null) ? homeDirectory.replace('/', '\\') : null;
            this.profile = profile;
        }
    }
    
    /**
     * The five per-function values are stored as given, with none of the filtering that UserLimits
     * applies.
     */
    static class UserProfile {
        final Integer copy;
        final Integer print;
        final Integer scan;
        final Integer fax;
        final Integer ifax;
        @Nullable final UserLimits limits;
        
        public UserProfile() {
            this(null, null, null, null, null, null);
        }
        
        public UserProfile(final Integer copy, final Integer print, final Integer scan, final Integer fax,
                final Integer ifax, @Nullable final UserLimits limits) {
            this.copy = copy;
            this.print = print;
            this.scan = scan;
            this.fax = fax;
            this.ifax = ifax;
            this.limits = limits;
        }
    }

    static class UserLimits {
        @Nullable final Integer colorCopies;
        @Nullable final Integer monoCopies;
        @Nullable final Integer colorScans;
        @Nullable final Integer monoScans;
        @Nullable final Integer faxes;
        @Nullable final Integer ifaxes;
        @Nullable final Integer colorMediaPrints;
        @Nullable final Integer monoMediaPrints;

        public UserLimits() {
            this(null, null, null, null, null, null, null, null);
        }
        
        /**
         * Each count passes through toLimit, so negative counts are stored as null.
         */
        public UserLimits(@Nullable final Integer colorCopies, @Nullable final Integer monoCopies,
                @Nullable final Integer colorScans, @Nullable final Integer monoScans,
                @Nullable final Integer faxes, @Nullable final Integer ifaxes,
                @Nullable final Integer colorMediaPrints, @Nullable final Integer monoMediaPrints) {
            this.colorCopies = toLimit(colorCopies);
            this.monoCopies = toLimit(monoCopies);
            this.colorScans = toLimit(colorScans);
            this.monoScans = toLimit(monoScans);
            this.faxes = toLimit(faxes);
            this.ifaxes = toLimit(ifaxes);
            this.colorMediaPrints = toLimit(colorMediaPrints);
            this.monoMediaPrints = toLimit(monoMediaPrints);
        }

        /**
         * Maps any negative count to null and keeps null, zero and positive values unchanged. For
         * example, -1 gives null, 0 gives 0 and 25 gives 25.
         */
        @Nullable
        Integer toLimit(@Nullable Integer countLimit) {
            return (countLimit != null && countLimit < 0) ? null : countLimit;
        }
    }

}
