/*
 * Carries a set of filter values as plain fields, each exposed by a getter and setter with no
 * validation, defaults or cross-field checks, so every value stays null until set.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

public class WebCashierFilter {


	private String _username;
	/**
	 * The date bounds are set independently; nothing here requires the minimum to precede the
	 * maximum, and the setters keep the caller's Date object, so later changes to it show through
	 * the getters.
	 */
	private Date _minDate;
	private Date _maxDate;
	private String _transactedBy;
	private String _receiptNumber;
	private PersonalOrSharedEnum _associatedAccountType;
	private String _itemName;
	private String _likeCommentText;

	/**
	 * Order type is an enum, but payment type below is a free String, so only payment type can
	 * hold values outside a fixed set.
	 */
	private WebCashierOrderType _orderType;
	private String _paymentType;


	public String getUsername() {
		return this._username;
	}

	public void setUsername(String username) {
		this._username = username;
	}

	public String getTransactedBy() {
		return this._transactedBy;
	}

	public void setTransactedBy(String transactedBy) {
		this._transactedBy = transactedBy;
	}

	public String getReceiptNumber() {
		return this._receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this._receiptNumber = receiptNumber;
	}


	public Date getMinDate() {
		return this._minDate;
	}

	public void setMinDate(Date minDate) {
		this._minDate = minDate;
	}

	public Date getMaxDate() {
		return this._maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this._maxDate = maxDate;
	}


	public void setLikeCommentText(String likeCommentText) {
		this._likeCommentText = likeCommentText;
	}

	public String getLikeCommentText() {
		return this._likeCommentText;
	}

	public void setAssociatedAccountType(PersonalOrSharedEnum associatedAccountType) {
		this._associatedAccountType = associatedAccountType;
	}

	public PersonalOrSharedEnum getAssociatedAccountType() {
		return this._associatedAccountType;
	}

	public void setItemName(String itemName) {
		this._itemName = itemName;
	}

	public String getItemName() {
		return this._itemName;
	}

	public void setPaymentType(String paymentType) {
		this._paymentType = paymentType;
	}

	public String getPaymentType() {
		return this._paymentType;
	}

	public void setOrderType(WebCashierOrderType orderType) {
		this._orderType = orderType;
	}

	public WebCashierOrderType getOrderType() {
		return this._orderType;
	}
}
