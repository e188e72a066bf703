/*
 * Mutable holder of a user's profile: names, contact and office details, card numbers and lengths,
 * home directory, PIN, a printing flag, and the user source types behind the primary and secondary
 * identities. Some setters normalise their input: the username through UserUtils, emails through
 * WebUtils, and the first card number by trimming and lowercasing. The primary email and the
 * other-emails list are kept apart, because setting the primary removes one matching list entry
 * and adding an other email equal to the primary is ignored. Equality and hashing rest on the
 * normalised username alone.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BasicUserDetails {

	/**
	 * Text fields start as empty strings. Setters such as setCardNumber2 and setHomeDirectory
	 * store whatever they are given, null included.
	 */
	private String _userName = "";
	private String _externalUserName = "";
	private String _fullName = "";
	private String _email = "";
	private String _notes = "";
	private String _office = "";
	
	private String _department = "";

	private String _cardNumber = "";
	private String _cardNumber2 = "";
	/**
	 * Both card lengths start at -1 until a setter replaces them.
	 */
	private int _cardLength = -1;
	private int _cardLength2 = -1;

	private String _secondaryUserName = "";
	
	private String _homeDirectory = "";
	/**
	 * Unlike the other text fields, the PIN starts as null.
	 */
	private String userPin;
	
	private boolean disabledPrinting = false;

  @Nullable
	private UserSourceType primaryUserSourceType;

  @Nullable
	private UserSourceType secondaryUserSourceType;

  @Nullable
	private String secondaryExternalUserName;

	private final List<String> _otherEmails = new ArrayList<>();

	public BasicUserDetails() {
		// No argument constructor.
	}

	/**
	 * Both names come from the same input: setUserName normalises the internal one, and the
	 * external one is kept as given.
	 */
	public BasicUserDetails(final String userName) {
		setUserName(userName);
		setExternalUserName(userName);
	}

	public final String getUserName() {
		return _userName;
	}

	/**
	 * equals and hashCode use this value, so changing it while the object sits in a hash-based
	 * collection leaves it under its old hash.
	 */
	public final void setUserName(final String userName) {
		_userName = UserUtils.normaliseUsername(userName);
	}
	
	public final String getExternalUserName() {
		return _externalUserName;
	}
	
	public final void setExternalUserName(final String externalUserName) {
		_externalUserName = externalUserName; // don't normalise external username
	}

	public final String getFullName() {
		return _fullName;
	}

	public final void setFullName(final String fullName) {
		_fullName = fullName;
	}

	public final String getEmail() {
		return _email;
	}

	public final void setEmail(final String email) {
		// Normalises first, then removes the new primary from the other emails so it is not listed
		// twice. List.remove drops just the first matching entry.
		_email = WebUtils.normalizeEmail(email);
		_otherEmails.remove(_email);
	}

	public final String getNotes() {
		return _notes;
	}

	public final void setNotes(final String notes) {
		_notes = notes;
	}

	public final String getOffice() {
		return _office;
	}

	public final void setOffice(final String office) {
		_office = office;
	}

	public final String getDepartment() {
		return _department;
	}

	public final void setDepartment(final String department) {
		_department = department;
	}

	public final String getCardNumber() {
		return _cardNumber;
	}

	public final void setCardNumber(@Nullable final String cardNumber) {
		// Null or blank input becomes empty, and anything else is trimmed and lowercased, so "
		// AB12 " is stored as "ab12". The second card number gets no such handling.
		_cardNumber = StringUtils.trimToEmpty(cardNumber).toLowerCase();
	}

	public String getCardNumber2() {
		return _cardNumber2;
	}

	public void setCardNumber2(@Nullable final String cardNumber2) {
		_cardNumber2 = cardNumber2;
	}

	public void setCardLength(final int length) {
		_cardLength = length;
	}

	public int getCardLength() {
		return _cardLength;
	}

	public void setCardLength2(final int length2) {
		_cardLength2 = length2;
	}

	public int getCardLength2() {
		return _cardLength2;
	}

	public void setSecondaryUserName(final String secondaryUserName) {
		_secondaryUserName = secondaryUserName;
	}

	public String getSecondaryUserName() {
		return _secondaryUserName;
	}

	/**
	 * @return list of email addresses
	 */
	public List<String> getOtherEmails() {
		// Read-only view over the live list, so later additions and removals show through it.
		return Collections.unmodifiableList(_otherEmails);
	}

	/**
	 * @return home directory
	 */
	public String getHomeDirectory() {
		return _homeDirectory;
	}

	public void setHomeDirectory(@Nullable final String home) {
		_homeDirectory = home;
	}

	public String getUserPin() {
		return userPin;
	}

	public void setUserPin(final String userPin) {
		this.userPin = userPin;
	}

	public boolean isDisabledPrinting() {
		return disabledPrinting;
	}
	
	public void setDisabledPrinting(final boolean disabledPrinting) {
		this.disabledPrinting = disabledPrinting;
	}
	
	@Nullable
	public UserSourceType getPrimaryUserSourceType() {
		return primaryUserSourceType;
	}
	
	public void setPrimaryUserSourceType(@Nullable final UserSourceType primaryUserSourceType) {
		this.primaryUserSourceType = primaryUserSourceType;
	}
	
	@Nullable
	public UserSourceType getSecondaryUserSourceType() {
		return secondaryUserSourceType;
	}
	
	public void setSecondaryUserSourceType(@Nullable final UserSourceType secondaryUserSourceType) {
		this.secondaryUserSourceType = secondaryUserSourceType;
	}

	@Nullable
	public String getSecondaryExternalUserName() {
		return secondaryExternalUserName;
	}

	public void setSecondaryExternalUserName(@Nullable final String secondaryExternalUserName) {
		this.secondaryExternalUserName = secondaryExternalUserName;
	}

	@Override
	public String toString() {
		// Leaves out the notes, PIN, external names and printing flag.
		return ObjectUtils.createToStringBuilder(this)
				.append("username", _userName)
				.append("full-name", _fullName)
				.append("email", _email)
				.append("office", _office)
				.append("dept", _department)
				.append("card-num", _cardNumber)
				.append("card-num2", _cardNumber2)
				.append("card-length", _cardLength)
				.append("card-length2", _cardLength2)
				.append("secondary-user-name", _secondaryUserName)
				.append("otherEmails", StringUtils.join(_otherEmails, ','))
				.append("homeDirectory", _homeDirectory)
				.append("primaryUserSourceType", (primaryUserSourceType != null) ? primaryUserSourceType.name() : "")
				.append("secondaryUserSourceType", (secondaryUserSourceType != null) ? secondaryUserSourceType.name() : "")
				.toString();
	}
	
	public void addOtherEmail(final String otherEmail) {
			// The address is normalised before it is compared with the primary email, so one that
			// normalises to the primary is dropped. Repeats within the list are not checked.
			final String normalizedEmail = WebUtils.normalizeEmail(otherEmail);
			if (Objects.equals(_email, normalizedEmail)) {
				return;
			}
			_otherEmails.add(normalizedEmail);
	}

	/**
	 * If the same address was added twice, one call removes one copy.
	 */
	public void removeOtherEmail(final String otherEmail) {
		// Removes an entry equal to the given string once normalised, as addOtherEmail stores it.
		_otherEmails.remove(WebUtils.normalizeEmail(otherEmail));
	}
	
	@Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BasicUserDetails)) {
      return false;
    }

    final BasicUserDetails that = (BasicUserDetails) o;

    // Only the normalised username is compared, and subclasses inherit this. Records with equal
    // names but different details or subtypes are therefore equal.
    return new EqualsBuilder()
      .append(_userName, that._userName)
      .isEquals();
  }

	@Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
      .append(_userName)
      .toHashCode();
	}
}
