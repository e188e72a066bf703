/*
 * Result of one page of shared accounts for the device UI. It holds the raw accounts, a personal
 * flag and the overall account count. Accounts are turned into string maps only when getAccounts
 * is called, using the truncate length set at that moment. That length can be set as an int or
 * parsed from a config string.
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

public class SharedAccountsListPagedModel {
	private static final Logger logger = LoggerFactory.getLogger(SharedAccountsListPagedModel.class);

	private static final String ACCT_ID_KEY = "id";
	private static final String ACCT_ENABLED_KEY = "enabled";
	private static final String ACCT_DISPLAY_NAME_KEY = "displayname";

	private final boolean personal;
	private final int totalCount;
	private final Collection<SharedAccount> accounts;
	/**
	 * Used when no setter is called, or when the string setter gets an unparseable value.
	 */
	private int accountNameTruncateLength = 100; // default

	public SharedAccountsListPagedModel(final Collection<SharedAccount> accounts, final boolean personal,
			final int totalCount) {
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
	 * Builds a new list on each call. Each account becomes a map of "id" to the decimal id,
	 * "enabled" to "1" or "0", and "displayname" to the name truncated to the current length. Any
	 * length change must happen before this call.
	 */
	public List<Map<String, String>> getAccounts() {
		return accounts.stream().map(account -> ImmutableMap.of(ACCT_ID_KEY, Long.toString(account.getAccountId()),
				ACCT_ENABLED_KEY, account.isEnabled() ? "1" : "0", ACCT_DISPLAY_NAME_KEY,
				account.getTruncatedAccountFullName(accountNameTruncateLength))).collect(Collectors.toList());
	}

	public void setAccountNameTruncateLength(final int accountNameTruncateLength) {
		this.accountNameTruncateLength = accountNameTruncateLength;
	}

	/**
	 * An invalid string such as "abc", or null (parseInt(null) throws NumberFormatException),
	 * leaves the earlier length in place, for example the default 100. The failure is only logged
	 * at debug level.
	 */
	public void setAccountNameTruncateLength(final String accountNameTruncateLength) {
		try {
			setAccountNameTruncateLength(Integer.parseInt(accountNameTruncateLength));
		} catch (NumberFormatException e) {
			logger.debug("Configured truncate length '{}' is not a valid integer", accountNameTruncateLength);
		}
	}
}
