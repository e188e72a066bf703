/*
 * Defines the contract for a service that reports and saves users' account configurations, and
 * holds two value types. UserAccountConfig is one account entry. It is stored as a string: fields
 * joined by '^', entries joined by '|'. toConfigString(List) writes that form and
 * parseMultipleFromConfigString reads it back, splitting on '|' and sending each part to
 * parseFromConfigString before sorting by priority. NameLookupResponse pairs the enabled configs
 * found for a set of names with the names that had no match.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public interface UserAccountConfigManager {
    boolean isMultipleAccountsEnabled();

    List<UserAccountConfig> getEnabledAccounts();

    List<AccountTypeEnum> getEnabledAccountTypes();

    List<UserAccountConfig> getConfiguredAccounts();

    NameLookupResponse lookupEnabledConfigByName(List<String> accountNames);

    String getUserAccountName(AccountTypeEnum accountType);

    boolean isUserAccountSetupInProgress();

    String getUserAccountSyncTaskID();

    void saveAndSetupUserAccounts(List<? extends UserAccountConfig> items);

    void saveAndSetupUserAccounts(@Nullable String itemConfigString, List<? extends UserAccountConfig> items);

    @Nullable
    UserAccountConfig getAccountConfig(AccountTypeEnum accountType);

    /**
     * Mutable entry whose getters and setters lock on the instance; the SHARED type is refused
     * both here and when parsing.
     */
    class UserAccountConfig {
        private String _name;
        private AccountTypeEnum _accountType;
        private int _priority;
        private double _overdraft;
        private boolean _enabled;

        /**
         * Goes through the setters so the same checks apply on construction: the name is trimmed
         * (null becomes "") and the type must be non-null and not SHARED.
         */
        public UserAccountConfig(String name, AccountTypeEnum accountType, int priority, double overdraft, boolean enabled) {
            setName(name);
            setAccountType(accountType);
            setPriority(priority);
            setOverdraft(overdraft);
            setEnabled(enabled);
        }

        /**
         * Reads the source's fields directly and then re-runs the setter checks through the main
         * constructor.
         */
        public UserAccountConfig(UserAccountConfig src) {
            this(src._name, src._accountType, src._priority, src._overdraft, src._enabled);
        }

        public synchronized String getName() {
            return _name;
        }

        public synchronized void setName(String name) {
            this._name = StringUtils.trimToEmpty(name);
        }

        public synchronized AccountTypeEnum getAccountType() {
            return _accountType;
        }

        public synchronized void setAccountType(AccountTypeEnum accountType) {
            Preconditions.checkNotNull(accountType, "accountType cannot be null");
            // Guava throws NullPointerException for a null type and IllegalArgumentException for
            // SHARED.
            Preconditions.checkArgument(accountType != AccountTypeEnum.SHARED, "Cannot use shared account type");
            this._accountType = accountType;
        }

        public synchronized int getPriority() {
            return _priority;
        }

        public synchronized void setPriority(int priority) {
            this._priority = priority;
        }

        public synchronized double getOverdraft() {
            return _overdraft;
        }

        public synchronized void setOverdraft(double overdraft) {
            this._overdraft = overdraft;
        }

        public synchronized boolean isEnabled() {
            return _enabled;
        }

        public synchronized void setEnabled(boolean enabled) {
            this._enabled = enabled;
        }

        public synchronized boolean isBuiltIn() {
            return _accountType.isBuiltInUserAccount();
        }

        public synchronized boolean hasOverdraft() {
            // Only a strictly positive overdraft counts, so 0 or a negative value returns false.
            return _overdraft > 0d;
        }

        /**
         * Rejects the two delimiters of the config string plus newline and tab, since any of them
         * would break parsing of the stored value; a null name throws NullPointerException.
         */
        public static boolean isValidAccountName(String name) {
            boolean containsInvalid = name.contains("^") ||
                                      name.contains("|") ||
                                      name.contains("\n") ||
                                      name.contains("\t");
            return !containsInvalid;
        }

        /**
         * Convert this item to a configuration string that can be saved to the system/user config
         */
        public String toConfigString() {
            // Produces name^type^priority^overdraft^Y|N, e.g. name "Dept", priority 2, overdraft
            // 10, enabled gives "Dept^<type>^2^10.0^Y"; the double prints with a decimal point.
            return _name +
                    "^" + _accountType +
                    "^" + _priority +
                    "^" + _overdraft +
                    "^" + (_enabled ? "Y" : "N");
        }

        /**
         * Parse a config string value retrieved from the system or user config. Returns a new
         * instance of UserAccountConfig for each parsed item.
         *
         * @param s The config value from the system/user config
         * @return The list of parsed config items, or an empty list if there are no items in the
         * specified string
         */
        public static List<UserAccountConfig> parseMultipleFromConfigString(String s) {
            // Null or blank input returns an immutable empty list rather than parsing.
            s = StringUtils.trimToNull(s);
            if (s == null) {
                return Collections.emptyList();
            }
            List<UserAccountConfig> l = Lists.newArrayList();
            // The regex also strips whitespace around each '|'; empty segments such as the middle
            // one in "a||b" are skipped below.
            String[] parts = s.split("\\s*\\|\\s*");
            for (String part : parts) {
                if (!part.isEmpty()) {
                    l.add(parseFromConfigString(part));
                }
            }
            // Ascending priority; List.sort is stable, so equal priorities keep their order in the
            // string.
            l.sort(getPriorityComparator());
            return l;
        }

        public static String toConfigString(List<? extends UserAccountConfig> items) {
            // An empty result parses back to an empty list, so saving no items round-trips.
            if (items == null || items.isEmpty()) {
                return "";
            }
            final StringBuilder sb = new StringBuilder(items.size() * 100);
            for (UserAccountConfig userAccountConfig : items) {
                // Every item string contains carets and is never empty, so the separator goes
                // before every item except the first.
                if (!sb.isEmpty()) {
                    sb.append('|');
                }
                sb.append(userAccountConfig.toConfigString());
            }
            return sb.toString();
        }

        /**
         * Parse a specific config string value retrieved from the system or user config. Returns a
         * single UserAccountConfig item.
         * <p/>
         * This is intended to parse a part of the main config string, which has separated values
         * by |
         *
         * @param s The config string value for a single item.
         * @return a parsed item
         */
        public static UserAccountConfig parseFromConfigString(String s) {
            s = StringUtils.trimToEmpty(s);
            // String.split drops trailing empty strings, so an item ending in "^" (empty last
            // field) yields four parts and fails the check below.
            String[] parts = s.split("\\s*\\^\\s*");
            Preconditions.checkArgument(parts.length == 5, "Unexpected account config string: " + s + ". Parts: " + parts.length);
            String name = parts[0];
            AccountTypeEnum type = AccountTypeEnum.getEnum(parts[1]);
            // A type name that getEnum cannot map is reported here as a NullPointerException
            // naming the bad value.
            Preconditions.checkNotNull(type, "Invalid account type: " + parts[1]);
            Preconditions.checkArgument(type != AccountTypeEnum.SHARED, "Account type cannot be SHARED.");

            int priority;
            try {
                priority = Integer.parseInt(parts[2]);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid priority: " + parts[2]);
            }
            double overdraft = 0d;
            boolean enabled = true;
            // For built-in types, fields 3 and 4 are never read: overdraft stays 0 and enabled
            // stays true, so "x^T^1^abc^N" for a built-in type still parses.
            if (!type.isBuiltInUserAccount()) {
                try {
                    overdraft = Double.parseDouble(parts[3]);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Invalid overdraft amount: " + parts[3]);
                }
                // Only "Y" in any case enables; "N", "yes" or anything else disables.
                enabled =  StringUtils.equalsIgnoreCase(parts[4], "Y");
            }

            return new UserAccountConfig(name, type, priority, overdraft, enabled);
        }

        /**
         * Orders nulls first, then by ascending priority via subtraction, e.g. priorities 1 and 3
         * give -2 so 1 sorts first.
         */
        public static Comparator<UserAccountConfig> getPriorityComparator() {
            return (o1, o2) -> {
                if (o1 == o2) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }
                return o1._priority - o2._priority;
            };
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("name", _name)
                    .append("accountType", _accountType)
                    .append("priority", _priority)
                    .append("overdraft", _overdraft)
                    .append("enabled", _enabled)
                    .toString();
        }
    }

    /**
     * Result of a name lookup; both lists are read-only, and the no-argument form means nothing
     * was found and nothing was missing.
     */
    class NameLookupResponse {
        private final List<UserAccountConfig> _config;
        private final List<String> _missing;

        public NameLookupResponse() {
            _config = Collections.emptyList();
            _missing = Collections.emptyList();
        }

        public NameLookupResponse(List<UserAccountConfig> config, List<String> missing) {
            _config = Collections.unmodifiableList(config);
            _missing = Collections.unmodifiableList(missing);
        }

        public synchronized List<UserAccountConfig> getConfig() {
            return _config;
        }

        public synchronized List<String> getMissing() {
            return _missing;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("config", _config)
                    .append("missing", _missing)
                    .toString();
        }
    }
}
