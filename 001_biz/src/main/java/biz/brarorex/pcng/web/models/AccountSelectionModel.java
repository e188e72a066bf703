/*
 * Supplies a Tapestry dropdown over a list of accounts, optionally preceded by a "none" entry.
 * Each option's form value is the account id as a string, and translateValue maps a submitted id
 * back to its account through a map that the constructor builds once.
 */
package biz.brarorex.pcng.web.models;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry.form.IPropertySelectionModel;

public class AccountSelectionModel implements IPropertySelectionModel {
	private final List<Account> accounts = new ArrayList<>();
	private final Map<Long, Account> id2Account = new HashMap<>();

	public AccountSelectionModel(List<Account> accounts, String nopMessage) {

		this.accounts.addAll(accounts);
		// Add in the 'none' option if nopMessage is not null.
		if (nopMessage != null) {
			Account blankAccount = new Account();
			blankAccount.setId(-1L);
			blankAccount.setAccountType(AccountTypeEnum.SHARED);
			blankAccount.setParentName(nopMessage);
			// The placeholder goes at index 0 so it is the first option. Its id of -1 gives the
			// value "-1", which translateValue maps back to this placeholder.
			this.accounts.addFirst(blankAccount);
		}

		for (Account account : this.accounts) {
			// If two accounts share an id, the later one overwrites the earlier in the map, so
			// submitting that id returns the later account.
			id2Account.put(account.getId(), account);
		}
	}

	public int getOptionCount() {
		return accounts.size();
	}

	public Object getOption(int index) {
		return accounts.get(index);
	}

	public String getLabel(int index) {
		return accounts.get(index).getDisplayName();
	}

	public String getValue(int index) {
		return String.valueOf(accounts.get(index).getId());
	}

	public Object translateValue(String value) {
		// A value that is not a number makes parseLong throw NumberFormatException. A numeric id
		// that is not in the map returns null.
		long id = Long.parseLong(value);

		return id2Account.get(id);
	}
}
