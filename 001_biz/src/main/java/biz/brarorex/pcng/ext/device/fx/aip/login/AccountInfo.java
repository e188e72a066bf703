package biz.brarorex.pcng.ext.device.fx.aip.login;

/**
 * Account information for the logged on user.
 */
public class AccountInfo {
	/**
	 * Immutable: all fields are set once in the constructor. The account id and name may be null.
	 */
	private final boolean _selectionRequired;
	private final Long _accountId;
	private final String _accountName;
	
	public AccountInfo(final boolean selectionRequired, final Long accountId, final String accountName) {
		_selectionRequired = selectionRequired;
		_accountId = accountId;
		_accountName = accountName;
	}
	
	/**
	 * Return the account ID.
	 * @return  account ID.
	 */
	public Long getAccountId() {
		return _accountId;
	}
	
	/**
	 * Return the name of the account.
	 * @return	account name.
	 */
	public String getAccountName() {
		return _accountName;
	}
	
	/**
	 * Returns flag indicating whether account selection is required.
	 * @return	<code>true</code> if account selection is required, otherwise <code>false</code>.
	 */
	public boolean isSelectionRequired() {
		return _selectionRequired;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AccountInfo [");
		sb.append("_selectionRequired=").append(_selectionRequired).append(", ");
		// A null id or name is left out of the string instead of being printed as "null".
		if (_accountId != null) {
			sb.append("_accountId=").append(_accountId).append(", ");
		}
		if (_accountName != null) {
			sb.append("_accountName=").append(_accountName);
		}
		sb.append("]");
		return sb.toString();
	}

}
