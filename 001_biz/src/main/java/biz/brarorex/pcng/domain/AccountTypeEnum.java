/*
 * Defines the account types as LocalizedEnum values: one shared type, the built-in user type, and
 * 199 numbered user types created when the class loads, for 200 user types in all. A type counts
 * as a user type when its code starts with the user prefix. The typed static getters pass this
 * class to the generic LocalizedEnum lookups.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AccountTypeEnum extends LocalizedEnum {

	protected AccountTypeEnum(String accountTypeCode) {
		super(accountTypeCode);

		// For example, code USER is a user type and the built-in one, USER-007 is a user type but
		// not built-in, and SHARED is neither, so it is a shared account.
		_userAccount = accountTypeCode.startsWith(prefix);
		_builtInUserAccount = _userAccount && accountTypeCode.equals(prefix);
	}

	public boolean isUserAccount() {
		return _userAccount;
	}

	public boolean isSharedAccount() {
		return !isUserAccount();
	}

	public boolean isBuiltInUserAccount() {
		return _builtInUserAccount;
	}

	@Nullable
	public static AccountTypeEnum getEnum(String accountTypeCode) {
		return (AccountTypeEnum) getEnum(AccountTypeEnum.class, accountTypeCode);
	}

	public static Map<String, AccountTypeEnum> getEnumMap() {
		return getEnumMap(AccountTypeEnum.class);
	}

	public static List<AccountTypeEnum> getEnumList() {
		return getEnumList(AccountTypeEnum.class);

	}

	public static List<AccountTypeEnum> getUserAccountTypeList() {
		List<AccountTypeEnum> all = getEnumList();
		List<AccountTypeEnum> l = new ArrayList<AccountTypeEnum>(all.size() - 1);
		for (AccountTypeEnum at : all) {
			if (at.isUserAccount()) {
				l.add(at);
			}
		}
		return l;
	}

	public static Iterator<AccountTypeEnum> iterator() {
		return iterator(AccountTypeEnum.class);
	}

	private static final String prefix = "USER";

	public static final AccountTypeEnum USER = new AccountTypeEnum(prefix);
	public static final AccountTypeEnum SHARED = new AccountTypeEnum("SHARED");

	public static final int MAX_USER_ACCOUNTS = 200;
	private static final int NUMBER_OF_EXTRA_ACCOUNTS = MAX_USER_ACCOUNTS - 1;

	private static final long serialVersionUID = 6225426727385965237L;

	private final boolean _userAccount;
	private final boolean _builtInUserAccount;

	// Registers the numbered user account types USER-001 .. USER-199
	static {
		// Runs i from 1 to 199 and left-pads it to three digits, so 7 becomes USER-007. Together
		// with USER, this gives the MAX_USER_ACCOUNTS total of 200.
		for (int i = 1; i <= NUMBER_OF_EXTRA_ACCOUNTS; i++) {
			String name = prefix + "-" + StringUtils.leftPad(String.valueOf(i), 3, '0');

			new AccountTypeEnum(name);
		}
	}
}
