/*
 * Presents a page of shared accounts as a list of string maps keyed id, enabled and displayname,
 * together with a personal flag and a total count. The maps are rebuilt from the stored accounts
 * on every getAccounts call, using whatever truncation length is set at that moment. Set the
 * truncation length before reading the accounts, either directly or from a configuration string
 * that is parsed leniently.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.model;

import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view of a collection of {@link SharedAccount}s as a list of key/value maps.
 */
public class SharedAccountsListPagedModel {

        private static final Logger logger = LoggerFactory.getLogger(SharedAccountsListPagedModel.class);

        /**
         * These keys are the map entries that each account produces in getAccounts.
         */
        private static final String ACCT_ID_KEY = "id";
        private static final String ACCT_ENABLED_KEY = "enabled";
        private static final String ACCT_DISPLAY_NAME_KEY = "displayname";

        private final boolean personal;
        private final int totalCount;
        private final Collection<SharedAccount> accounts;
        /**
         * The default of 100 applies until one of the setters changes it.
         */
        private int accountNameTruncateLength = 100;

        /**
         * The collection is kept as the reference passed in, so changes the caller makes to it
         * later show up in getAccounts.
         */
        public SharedAccountsListPagedModel(Collection<SharedAccount> accounts, boolean personal, int totalCount) {
                this.accounts = accounts;
                this.personal = personal;
                this.totalCount = totalCount;
        }

        public boolean isPersonal() {
                return personal;
        }

        public int getTotalCount() {
                return totalCount;
        }

        /**
         * Each account becomes a three-entry map. For example, account 42, enabled, with a
         * 150-character name and the default length gives id "42", enabled "1" and a displayname
         * truncated by getTruncatedAccountFullName(100). ImmutableMap rejects null values, so a
         * null name ends the call with an exception.
         */
        public List<Map<String, String>> getAccounts() {
                return accounts.stream().map(account -> ImmutableMap.of(
                                ACCT_ID_KEY, Long.toString(account.getAccountId()),
                                ACCT_ENABLED_KEY, account.isEnabled() ? "1" : "0",
                                ACCT_DISPLAY_NAME_KEY, account.getTruncatedAccountFullName(accountNameTruncateLength)))
                                .collect(Collectors.toList());
        }

        public void setAccountNameTruncateLength(int accountNameTruncateLength) {
                this.accountNameTruncateLength = accountNameTruncateLength;
        }

        /**
         * Sets the account name truncation length if it can be parsed as an integer.
         *
         * @param accountNameTruncateLength A configured integer value
         */
        public void setAccountNameTruncateLength(String accountNameTruncateLength) {
                // Input that does not parse, such as "abc", an empty string or null, is only
                // logged at debug level, and the earlier length stays in place.
                try {
                        setAccountNameTruncateLength(Integer.parseInt(accountNameTruncateLength));
                } catch (NumberFormatException e) {
                        logger.debug("Configured truncate length '{}' is not a valid integer",
                                        accountNameTruncateLength);
                }
        }
}
