/*
 * Holds the criteria for a shared-account query as plain mutable properties, with no checks of its
 * own. A new filter starts with template accounts excluded and both parent and sub-accounts
 * included. Every other criterion starts null until a caller sets it.
 */
package biz.brarorex.pcng.domain;

import java.util.List;
import java.util.Set;

public class SharedAccountFilter {

	/**
	 * Boxed, like the restriction status and the balance bounds, so it can stay null, which the
	 * primitive include flags cannot do.
	 */
	private Boolean disabled;

	private boolean _includeTemplateAccount;
	private boolean _includeParentAccounts;
	private boolean _includeSubAccounts;
	private String _nameLike;
	private String _parentCodeLike;
	private String _subCodeLike;
	private String groupName;
	private Boolean _accountRestrictionStatus;
	private Double _maxBalance;
	private Double _minBalance;
	private String _parentAccountName;
	private List<Long> _accountIdList;
	/**
	 * Despite its name this field holds a Set, so a repeated id is kept only once.
	 */
	private Set<Long> accountOrParentAccountIdList;

	public SharedAccountFilter() {
		// Without this call the primitive flags would all default to false, so parent and
		// sub-accounts would be left out.
		applyFilterDefaults();
	}

	private void applyFilterDefaults() {
		setIncludeTemplateAccount(false);
		setIncludeParentAccounts(true);
		setIncludeSubAccounts(true);
	}

	public boolean isIncludeTemplateAccount() {
		return _includeTemplateAccount;
	}

	public void setIncludeTemplateAccount(boolean includeTemplateAccount) {
		this._includeTemplateAccount = includeTemplateAccount;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(final Boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isIncludeParentAccounts() {
		return _includeParentAccounts;
	}

	public void setIncludeParentAccounts(boolean includeParentAccounts) {
		this._includeParentAccounts = includeParentAccounts;
	}

	public boolean isIncludeSubAccounts() {
		return _includeSubAccounts;
	}

	public void setIncludeSubAccounts(boolean includeSubAccounts) {
		this._includeSubAccounts = includeSubAccounts;
	}

	public String getNameLike() {
		return _nameLike;
	}

	public void setNameLike(String nameLike) {
		this._nameLike = nameLike;
	}

	public String getParentCodeLike() {
		return _parentCodeLike;
	}

	public void setParentCodeLike(String parentCodeLike) {
		this._parentCodeLike = parentCodeLike;
	}

	public String getSubCodeLike() {
		return _subCodeLike;
	}

	public void setSubCodeLike(String subCodeLike) {
		this._subCodeLike = subCodeLike;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String group) {
		groupName = group;
	}

	public Boolean getAccountRestrictionStatus() {
		return _accountRestrictionStatus;
	}

	public void setAccountRestrictionStatus(Boolean accountRestrictionStatus) {
		this._accountRestrictionStatus = accountRestrictionStatus;
	}

	public Double getMaxBalance() {
		return _maxBalance;
	}

	public void setMaxBalance(Double maxBalance) {
		this._maxBalance = maxBalance;
	}

	public Double getMinBalance() {
		return _minBalance;
	}

	public void setMinBalance(Double minBalance) {
		this._minBalance = minBalance;
	}

	public String getParentAccountName() {
		return _parentAccountName;
	}

	public void setParentAccountName(String parentAccountName) {
		this._parentAccountName = parentAccountName;
	}

	public List<Long> getAccountIdList() {
		return _accountIdList;
	}

	/**
	 * The list is stored by reference, so later changes the caller makes to it show through this
	 * filter; the set setter below behaves the same way.
	 */
	public void setAccountIdList(List<Long> accountIdList) {
		this._accountIdList = accountIdList;
	}

	public Set<Long> getAccountOrParentAccountIdList() {
		return accountOrParentAccountIdList;
	}

	public void setAccountOrParentAccountIdList(Set<Long> accountOrParentAccountIdList) {
		this.accountOrParentAccountIdList = accountOrParentAccountIdList;
	}
}
