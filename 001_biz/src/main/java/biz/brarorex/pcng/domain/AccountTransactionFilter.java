/*
 * Holds optional criteria for selecting account transactions: a caller creates it with the empty
 * constructor, sets only the criteria it needs through the setters, and passes it to the code that
 * runs the search. Every field starts null, and no setter validates, combines or copies its
 * argument, so an unset criterion stays null. toString reports all fields by reflection in the
 * ObjectUtils.TO_STRING_STYLE format, which makes the filter readable in logs.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class AccountTransactionFilter {
	/**
	 * The lower and upper date bounds are set independently, and nothing here checks that the
	 * minimum precedes the maximum. The mutable Date objects are stored as passed, so a caller who
	 * changes one afterwards changes this filter too.
	 */
	@SuppressWarnings("unused")
	private Date _minDate;
	
	@SuppressWarnings("unused")
	private Date _maxDate;

	@SuppressWarnings("unused")
	private Long _accountId;
	
	@SuppressWarnings("unused")
	private Long _userId;
	
	@SuppressWarnings("unused")
	private String _transactedBy;
	
	@SuppressWarnings("unused")
	private AccountTypeEnum _accountType;

	@SuppressWarnings("unused")
	private AccountTransactionDirection _transactionDirection;
	
	@SuppressWarnings("unused")
	private AccountTransactionType _transactionType;

	@SuppressWarnings("unused")
	private PersonalOrSharedEnum _personalOrShared;
	
	@SuppressWarnings("unused")
	private String _likeCommentText;
	
	@SuppressWarnings("unused")
	private Long _extDeviceId;
	
	@SuppressWarnings("unused")
	private String _groupName;
	
	@SuppressWarnings("unused")
	private AccountTypeEnum _personalAccountType;

	@SuppressWarnings("unused")
	private List<String> _userList;

	private Long _webcashierOrderId;

	public AccountTransactionFilter() {
	}

	public String getGroupName() {
		return _groupName;
	}

	public void setGroupName(String groupName) {
		_groupName = groupName;
	}
	
	public final Date getMinDate() {
		return _minDate;
	}

	public final void setMinDate(final Date minDate) {
		_minDate = minDate;
	}

	public final Date getMaxDate() {
		return _maxDate;
	}

	public final void setMaxDate(final Date maxDate) {
		_maxDate = maxDate;
	}

	public final Long getAccountId() {
		return _accountId;
	}

	public final void setAccountId(final Long accountId) {
		_accountId = accountId;
	}
	
	/**
	 * The user id getter and setter are synchronized on this instance, unlike the other accessors,
	 * which take no lock.
	 */
	public synchronized Long getUserId() {
		return _userId;
	}

	public synchronized void setUserId(Long userId) {
		_userId = userId;
	}

	public String getTransactedBy() {
		return _transactedBy;
	}

	public void setTransactedBy(String transactedBy) {
		_transactedBy = transactedBy;
	}

	public AccountTypeEnum getAccountType() {
		return _accountType;
	}

	/**
	 * The setter still stores the value despite the deprecation, and the matching getter is not
	 * deprecated.
	 */
	@Deprecated
	public void setAccountType(final AccountTypeEnum accountType) {
		_accountType = accountType;
	}

	public AccountTransactionDirection getTransactionDirection() {
		return _transactionDirection;
	}

	public void setTransactionDirection(AccountTransactionDirection transactionDirection) {
		_transactionDirection = transactionDirection;
	}

	public final AccountTransactionType getTransactionType() {
		return _transactionType;
	}

	public final void setTransactionType(final AccountTransactionType transactionType) {
		_transactionType = transactionType;
	}

	public final String getLikeCommentText() {
		return _likeCommentText;
	}

	public final void setLikeCommentText(String likeCommentText) {
		_likeCommentText = likeCommentText;
	}

	public final Long getExtDeviceId() {
		return _extDeviceId;
	}

	public final void setExtDeviceId(final Long extDeviceId) {
		_extDeviceId = extDeviceId;
	}

	public PersonalOrSharedEnum getPersonalOrShared() {
		return _personalOrShared;
	}

	public void setPersonalOrShared(final PersonalOrSharedEnum personalOrShared) {
		_personalOrShared = personalOrShared;
	}

	public AccountTypeEnum getPersonalAccountType() {
		return _personalAccountType;
	}

	public void setPersonalAccountType(AccountTypeEnum personalAccountType) {
		_personalAccountType = personalAccountType;
	}

	/**
	 * Returns the stored list itself, as setUserList keeps the caller's reference, so changes
	 * through either reference alter this filter.
	 */
	public List<String> getUserList() {
		return _userList;
	}

	public void setUserList(List<String> userList) {
		_userList = userList;
	}

	public Long getWebcashierOrderId() {
	    return _webcashierOrderId;
	}

	public void setWebcashierOrderId(Long webcashierOrderId) {
	    _webcashierOrderId = webcashierOrderId;
	}

	@Override
	public String toString(){
		// Because the builder reads fields reflectively, a field added to this class appears in
		// the output without any change to this method.
		return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
	}
}
