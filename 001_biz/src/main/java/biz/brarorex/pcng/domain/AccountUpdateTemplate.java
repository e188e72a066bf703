/*
 * Carries a bulk account update as a set of optional changes, where hasUpdateValues treats a null
 * field as no change. A caller fills it through the setters, asks hasUpdateValues whether anything
 * would change, and reads the values back. toString shows only the set references plus the
 * primitive fields, which always appear.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import com.google.common.base.MoreObjects;

import java.util.List;

import javax.annotation.Nullable;

public class AccountUpdateTemplate { // NO_UCD

	/**
	 * Returns true as soon as any nullable field is non-null; the four user and group lists count
	 * only when they are also non-empty. Because && binds tighter than ||, each list test stays
	 * paired. The primitive fields and customSchedulePeriod never make it true by themselves. For
	 * example, a template whose only value is an empty addUser list gives false, while notes set
	 * to an empty string gives true, because only null is checked.
	 */
	public boolean hasUpdateValues() {
		return restricted != null || disabledUntil != null || invoicing != null || comments != null
				|| applyCostAdjustmentRate != null || notes != null || pin != null || schedulePeriod != null
				|| balance != null || addUser != null && !addUser.isEmpty() || addGroup != null && !addGroup.isEmpty()
				|| removeUser != null && !removeUser.isEmpty() || removeGroup != null && !removeGroup.isEmpty();
	}

	/**
	 * Boxed Boolean, so false is a real update value that hasUpdateValues counts, unlike null.
	 */
	@Nullable
	private Boolean restricted;
	@Nullable
	private DisableUntilPeriodEnum disabledUntil;
	@Nullable
	private AccountInvoiceOption invoicing;

	@Nullable
	private AccountCommentOption comments;
	/**
	 * This is a plain int with no unset state; hasUpdateValues looks at the nullable
	 * applyCostAdjustmentRate flag for this change instead.
	 */
	private int costAdjustmentRate;
	@Nullable
	private Boolean applyCostAdjustmentRate;
	@Nullable
	private String notes;
	@Nullable
	private String pin;
	@Nullable
	private SchedulePeriodEnum schedulePeriod;
	/**
	 * scheduleAmount and maxAccumulationAmount default to 0.0 and, as primitives, are not checked
	 * by hasUpdateValues. Only schedulePeriod decides whether a schedule change is present.
	 */
	private double scheduleAmount;
	@Nullable
	private String customSchedulePeriod;
	private double maxAccumulationAmount;
	@Nullable
	private List<Group> addGroup;
	@Nullable
	private List<User> addUser;

	@Nullable
	private List<Group> removeGroup;
	@Nullable
	private List<User> removeUser;

	/**
	 * Boxed Double: hasUpdateValues ignores null, while 0.0 is a set value that makes it return
	 * true.
	 */
	@Nullable
	private Double balance;

	/**
	 * @return the comments
	 */
	@Nullable
	public AccountCommentOption getComments() {
		return comments;
	}

	/**
	 * @param comments
	 *            the comments to set
	 */
	public void setComments(@Nullable AccountCommentOption comments) {
		this.comments = comments;
	}

	/**
	 * @return the disabledUntil
	 */
	@Nullable
	public DisableUntilPeriodEnum getDisabledUntil() {
		return disabledUntil;
	}

	/**
	 * @param disabledUntil
	 *            the disabledUntil to set
	 */
	public void setDisabledUntil(@Nullable DisableUntilPeriodEnum disabledUntil) {
		this.disabledUntil = disabledUntil;
	}

	/**
	 * @return the invoicing
	 */
	@Nullable
	public AccountInvoiceOption getInvoicing() {
		return invoicing;
	}

	/**
	 * @param invoicing
	 *            the invoicing to set
	 */
	public void setInvoicing(@Nullable AccountInvoiceOption invoicing) {
		this.invoicing = invoicing;
	}

	/**
	 * @return the notes
	 */
	@Nullable
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes
	 *            the notes to set
	 */
	public void setNotes(@Nullable String notes) {
		this.notes = notes;
	}

	/**
	 * @return the pin
	 */
	@Nullable
	public String getPin() {
		return pin;
	}

	/**
	 * @param pin
	 *            the pin to set
	 */
	public void setPin(@Nullable String pin) {
		this.pin = pin;
	}

	/**
	 * @return the restricted
	 */
	@Nullable
	public Boolean getRestricted() {
		return restricted;
	}

	/**
	 * @param restricted
	 *            the restricted to set
	 */
	public void setRestricted(@Nullable Boolean restricted) {
		this.restricted = restricted;
	}

	@Nullable
	public List<Group> getAddGroup() {
		return addGroup;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show up here and in
	 * hasUpdateValues. The other list setters behave the same way.
	 */
	public void setAddGroup(@Nullable List<Group> addGroup) {
		this.addGroup = addGroup;
	}

	@Nullable
	public List<User> getAddUser() {
		return addUser;
	}

	public void setAddUser(@Nullable List<User> addUser) {
		this.addUser = addUser;
	}

	@Nullable
	public List<Group> getRemoveGroup() {
		return removeGroup;
	}

	public void setRemoveGroup(@Nullable List<Group> removeGroup) {
		this.removeGroup = removeGroup;
	}

	@Nullable
	public List<User> getRemoveUser() {
		return removeUser;
	}

	public void setRemoveUser(@Nullable List<User> removeUser) {
		this.removeUser = removeUser;
	}

	@Nullable
	public SchedulePeriodEnum getSchedulePeriod() {
		return schedulePeriod;
	}

	public void setSchedulePeriod(@Nullable SchedulePeriodEnum schedulePeriod) {
		this.schedulePeriod = schedulePeriod;
	}

	public double getScheduleAmount() {
		return scheduleAmount;
	}

	public void setScheduleAmount(double scheduleAmount) {
		this.scheduleAmount = scheduleAmount;
	}

	@Nullable
	public String getCustomSchedulePeriod() {
		return customSchedulePeriod;
	}

	public void setCustomSchedulePeriod(@Nullable String customSchedulePeriod) {
		this.customSchedulePeriod = customSchedulePeriod;
	}

	public double getMaxAccumulationAmount() {
		return maxAccumulationAmount;
	}

	public void setMaxAccumulationAmount(double maxAccumulationAmount) {
		this.maxAccumulationAmount = maxAccumulationAmount;
	}

	/**
	 * @return the costAdjustmentRate
	 */
	public int getCostAdjustmentRate() {
		return costAdjustmentRate;
	}

	/**
	 * @param costAdjustmentRate
	 *            the costAdjustmentRate to set
	 */
	public void setCostAdjustmentRate(int costAdjustmentRate) {
		this.costAdjustmentRate = costAdjustmentRate;
	}

	/**
	 * @return the applyCostAdjustmentRate
	 */
	@Nullable
	public Boolean getApplyCostAdjustmentRate() {
		return applyCostAdjustmentRate;
	}

	/**
	 * @param applyCostAdjustmentRate
	 *            the applyCostAdjustmentRate to set
	 */
	public void setApplyCostAdjustmentRate(@Nullable Boolean applyCostAdjustmentRate) {
		this.applyCostAdjustmentRate = applyCostAdjustmentRate;
	}

	@Nullable
	public Double getBalance() {
		return balance;
	}

	public void setBalance(@Nullable final Double balance) {
		this.balance = balance;
	}

	@Override
	public String toString() {
		// omitNullValues drops null references such as unset lists or enums. The int and double
		// fields box to non-null values, so they always appear, even at zero.
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("addGroup", addGroup)
				.add("restricted", restricted)
				.add("disabledUntil", disabledUntil)
				.add("invoicing", invoicing)
				.add("comments", comments)
				.add("costAdjustmentRate", costAdjustmentRate)
				.add("applyCostAdjustmentRate", applyCostAdjustmentRate)
				.add("notes", notes)
				.add("pin", pin)
				.add("schedulePeriod", schedulePeriod)
				.add("scheduleAmount", scheduleAmount)
				.add("customSchedulePeriod", customSchedulePeriod)
				.add("maxAccumulationAmount", maxAccumulationAmount)
				.add("addUser", addUser)
				.add("removeGroup", removeGroup)
				.add("removeUser", removeUser)
				.add("balance", balance)
				.toString();
	}
}
