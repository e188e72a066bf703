/*
 * Models an account row in tbl_account. A row is either a top-level account or, when it has a
 * parent, a sub-account whose parent name is copied from that parent, and its type decides whether
 * it is a user's personal account or a shared one. The name setters trim their input and keep
 * lowercase copies in step for the name index, while the balance is changed through BigDecimal
 * addition. Users and groups are attached through link entities that addUser and addGroup place on
 * both sides. Free-form settings live in an attribute map that drives the cost-adjustment rate and
 * the maximum-accumulation check, and a timed disable is cleared lazily by isCurrentlyDisabled
 * once it has passed.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.persistence.hibernate.types.AccountCommentOptionUserType;
import biz.brarorex.pcng.persistence.hibernate.types.AccountInvoiceOptionUserType;
import biz.brarorex.pcng.persistence.hibernate.types.AccountTypeUserType;
import biz.brarorex.pcng.service.attributes.AuditableBy;
import biz.brarorex.pcng.service.attributes.NonAuditableProperty;
import biz.brarorex.pcng.service.attributes.NonPropagateHelper;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NumberUtils;

import com.google.common.base.Preconditions;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

/**
 * The name index is built over the lowercase copies kept by setParentNameLower and
 * setSubNameLower, not over the display-case names.
 */
@Entity()
@Table(name = "tbl_account", indexes = {
		@Index(name = "ix_account_name_type", columnList = "account_type,account_name_lower,sub_name_lower"),
		@Index(name = "ix_account_parent_account", columnList = "parent_id"),
		@Index(name = "ix_account_pin", columnList = "pin"),
		@Index(name = "ix_account_modified", columnList = "modified_ticks"),
})
public class Account extends AuditableBase implements AuditableEntity, AttributeBase.AttributeFactory<AccountAttribute> {

	// Parent name that marks the template account; display code swaps it for a localized label via
	// getTemplateAccountDisplayName, and isTemplateAccount compares against it exactly.
	public static final String TEMPLATE_ACCOUNT_NAME = "!!template account!!";

	private static final long serialVersionUID = 8745862606402398971L;

	private AccountTypeEnum _accountType;

	private String _parentName;

	// Lowercase copy of _parentName, refreshed whenever setParentName runs and stored in
	// account_name_lower for the name index.
	private String parentNameLower;

	private double _balance;

	private boolean _restricted;

	private double _overdraft;

	// True by default, so a new account follows the global overdraft setting until this is
	// switched off.
	private boolean _useGlobalOverdraft = true;

	private String _parentPin = "";

	private String _notes = "";

	private boolean deleted;

	private Date _deletedDate;

	private boolean _disabled;

	// Expiry of a timed disable; null together with _disabled true means the account is disabled
	// with no end.
	private Date _disabledUntil;

	private AccountInvoiceOption _invoicing = AccountInvoiceOption.USER_CHOICE_ON;

	private AccountCommentOption _comments = AccountCommentOption.COMMENT_OPTIONAL;

	// Null for a top-level account; isSubAccount and isParentAccount are derived solely from
	// whether this is set.
	private Account _parent;

	// Inverse side of the parent relation (mappedBy parent), so the stored link is parent_id on
	// each child; adding to this set alone changes nothing in the database.
	private Set<Account> _children = new HashSet<>();

	private String _subName = "";

	// Lowercase copy of _subName; it can become null only if setSubNameLower is called directly
	// with null.
	private String subNameLower = "";

	private String _subPin = "";

	// User links cascade only on removal, while group links cascade all operations, so saving the
	// account does not save a new UserAccountLink.
	private Set<UserAccountLink> _userLinks = new HashSet<>();

	private Set<AccountGroupLink> _groupLinks = new HashSet<>();

	// Wrapper over the map persisted by getAccountAttributeMap; it receives this account as its
	// AttributeFactory, so new entries are built by create.
	private final Attributes<AccountAttribute> attributes = new Attributes<>(this);

	public static final String ATTRIB_CUSTOM_QUOTA_PERIODS = "quota-custom-periods";

	public static final String ATTRIB_SCHEDULE_PERIOD = "quota-schedule-period";

	public static final String ATTRIB_SCHEDULE_AMOUNT = "quota-schedule-amount";

	public static final String ATTRIB_MAX_ACCUMULATION_BALANCE = "quota-max-accumulation-balance";

	public static final String ATTRIB_APPLY_COST_ADJUSTMENT_RATE = "apply-printer-cost-adjustment-rate";

	public static final String ATTRIB_COST_ADJUSTMENT_RATE_PERCENT = "printer-cost-adjustment-rate-percent";

	public static final String ATTRIB_APPLY_COST_ADJUSTMENT_RATE_TO_SUB_ACCOUNTS = "apply-printer-cost-adjustment-rate-to-sub-accounts";

	public static final String ATTRIB_LOW_BALANCE_THRESHOLD = "low-balance-threshold";

	public static final String ATTRIB_LOW_BALANCE_RECIPIENTS = "low-balance-recipients";

	public Account() {
	}

	/**
	 * Creates an account with the given name and type.
	 */
	public Account(final String accountName, final AccountTypeEnum accountType) {
		setParentName(accountName);
		setAccountType(accountType);
	}

	/**
	 * Creates a user account with the given name.
	 */
	public Account(final String accountName) {
		// The explicit empty sub-name marks this as a top-level name; a null would be trimmed to
		// empty anyway.
		setParentName(accountName);
		setSubName("");
		setAccountType(AccountTypeEnum.USER);
	}

	/**
	 * Constructor for a subaccount
	 */
	public Account(final Account parent, final String subName) {
		// parent must be non-null here; its parent name is copied so both share the first name
		// component, e.g. parent Dept with subName Sales displays as Dept\Sales.
		setParent(parent);
		setParentName(parent.getParentName());
		setSubName(subName);
		setAccountType(AccountTypeEnum.SHARED);
	}

	@Override
	public AccountAttribute create(final String key, final String value) {
		// Every attribute propagates except keys listed by NonPropagateHelper for Account, which
		// are created with propagate false.
		return new AccountAttribute(key, value, !NONPROPAGATE_KEYS.contains(key));
	}

	/**
	 * Splits an account name into parent and sub components. Separator is '\\', so "parent\sub" becomes "parent" and "sub". For a name without '\\' the result is the parent name with an
	 * empty sub-name.
	 * 
	 * @param displayName - the combination parent/sub account name
	 * @return an array of two elements, parent and sub in that order
	 */
	public static String[] splitSharedAccountDisplayName(final String displayName) {
		return splitParentAndSubAccount(displayName, "\\");
	}

	public static String[] splitSharedAccountDisplayCode(final String fullAccountCode) {
		return splitParentAndSubAccount(fullAccountCode, "-");
	}

	// Splits at the first separator only, so "A-B-C" with "-" gives "A" and "B-C".
	private static String[] splitParentAndSubAccount(final String parentAndSubAccount, final String separator) {
		final String[] result = new String[2];
		final int sepIndex = parentAndSubAccount.indexOf(separator);
		if (sepIndex < 0) {
			result[0] = parentAndSubAccount;
			result[1] = "";
		} else {
			result[0] = parentAndSubAccount.substring(0, sepIndex);
			// Skips one character past the separator; both separators used by the callers are
			// single characters.
			result[1] = parentAndSubAccount.substring(sepIndex + "\\".length());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	@Id
	@Column(name = "account_id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
	@TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName = "sequence_name", pkColumnValue = "tbl_account", valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
	public long getId() {
		// Ids come from the tbl_account row of tbl_sequences and are handed out in blocks of 1000,
		// starting at 1000.
		return super.getId();
	}

	/**
	 * Determines the type of the account
	 * 
	 * @return <code>AccountTypeEnum</code>
	 */
	@Column(name = "account_type", length = 10, nullable = false)
	@Type(AccountTypeUserType.class)
	public AccountTypeEnum getAccountType() {
		return _accountType;
	}

	public void setAccountType(final AccountTypeEnum accountType) {
		_accountType = accountType;
	}

	/**
	 * Gets the (parent) account name.
	 * 
	 * @return account name
	 */
	@NonAuditableProperty(propertyName = "parentName")
	@Column(name = "account_name", nullable = false)
	public String getParentName() {
		return _parentName;
	}

	public void setParentName(final String name) {
		// trimToEmpty turns null into "", so the non-null account_name column never receives null;
		// the lowercase copy is then kept in step.
		_parentName = StringUtils.trimToEmpty(name);
		setParentNameLower(_parentName);
	}

	// This annotation is collected into AUDITABLE_BY when the class loads, keyed by the property
	// name balance.
	@AuditableBy(
			propertyName = "balance",
			systemUsers = {
					SystemUserAccessEnum.API_ACCESS_USER,
					SystemUserAccessEnum.ACCOUNT_ACCESS_USER,
			})
	@Column(nullable = false)
	public double getBalance() {
		return _balance;
	}

	public void setBalance(final double balance) {
		_balance = balance;
	}

	public double adjustBalance(final double addAmount) {
		// The amount is first rounded by NumberUtils.roundToDecimal32Precision and then added as
		// decimals, so a balance of 0.1 plus an already-rounded 0.2 gives 0.3 rather than
		// 0.30000000000000004. A negative amount lowers the balance, and the new balance is both
		// stored and returned.
		_balance = BigDecimal.valueOf(_balance)
				.add(BigDecimal.valueOf(NumberUtils.roundToDecimal32Precision(addAmount)))
				.doubleValue();
		return _balance;
	}

	@Column(nullable = false)
	@Convert(converter = YesNoConverter.class)
	public boolean isRestricted() {
		return _restricted;
	}

	public void setRestricted(final boolean restricted) {
		_restricted = restricted;
	}

	@Column(nullable = false)
	public double getOverdraft() {
		return _overdraft;
	}

	/**
	 * Sets the overdraft amount if not negative, otherwise will throw exception.
	 * 
	 * @param overdraft amount
	 */
	public void setOverdraft(final double overdraft) {
		// Zero is accepted; only strictly negative amounts are rejected, and they leave the old
		// value unchanged.
		if (overdraft < 0) {
			throw new DomainException("Cannot have a negative overdraft");
		}

		_overdraft = overdraft;
	}

	/**
	 * The pin for the parent account.
	 */
	@Column(name = "pin", length = 50)
	public String getParentPin() {
		return _parentPin;
	}

	public void setParentPin(final String pin) {
		_parentPin = pin;
	}

	@Column(nullable = false)
	@Convert(converter = YesNoConverter.class)
	public boolean isUseGlobalOverdraft() {
		return _useGlobalOverdraft;
	}

	/**
	 * Sets the overriding of the global overdraft
	 * 
	 * @param useGlobalOverdraft - if <code>true</code> ignores any account specific overdraft amounts set for this particular account, otherwise will use global overdraft amount
	 */
	public void setUseGlobalOverdraft(final boolean useGlobalOverdraft) {
		_useGlobalOverdraft = useGlobalOverdraft;
	}

	/**
	 * Some notes about the account
	 * 
	 * @return string
	 */
	@Column(length = 2000)
	public String getNotes() {
		return _notes;
	}

	public void setNotes(final String notes) {
		_notes = notes;
	}

	/* Indicator as to whether the account is deleted */
	@NonAuditableProperty(propertyName = "deleted")
	@Column(nullable = false)
	@Convert(converter = YesNoConverter.class)
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(final boolean deleted) {
		this.deleted = deleted;
	}

	@NonAuditableProperty(propertyName = "deletedDate")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletedDate() {
		return _deletedDate;
	}

	public void setDeletedDate(final Date deletedDate) {
		_deletedDate = deletedDate;
	}

	@NonAuditableProperty(propertyName = "userLinks")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "account", orphanRemoval = true, cascade = CascadeType.REMOVE)
	public Set<UserAccountLink> getUserLinks() {
		return _userLinks;
	}

	public void setUserLinks(final Set<UserAccountLink> users) {
		_userLinks = users;
	}

	@Transient
	public List<User> getUsers() {
		// Links whose user is deleted are skipped, so the list can be shorter than getUserLinks;
		// reading the links touches the lazily loaded collection.
		Set<UserAccountLink> usrLinks = getUserLinks();
		List<User> l = new ArrayList<>(usrLinks.size());
		for (final UserAccountLink link : usrLinks) {
			final User user = link.getUser();
			if (!user.isDeleted()) {
				l.add(link.getUser());
			}
		}
		return l;
	}

	public String getUserNameList(final List<User> uList) {
		StringBuilder userNameList = new StringBuilder();
		for (final User u : uList) {
			// The separator goes before every name but the first, e.g. users ann and bob give
			// "ann|bob"; an empty list gives "".
			if (!userNameList.isEmpty()) {
				userNameList.append("|");
			}
			userNameList.append(u.getUserName());
		}
		return userNameList.toString();
	}

	public void addUser(final User user) {
		Preconditions.checkArgument(user != null, "Cannot add null user");
		// The link goes into this account's set and into the user's set, so both sides of the
		// in-memory association agree before anything is saved.
		final UserAccountLink link = new UserAccountLink(user, this);
		getUserLinks().add(link);
		user.getAccountLinks().add(link);
	}

	public void addGroup(final Group group) {
		Preconditions.checkArgument(group != null, "Cannot add null group");
		final AccountGroupLink link = new AccountGroupLink(group, this);
		// Same two-sided linking as addUser; because group links cascade all operations, saving
		// the account also saves this new link.
		getGroupLinks().add(link);
		group.getAccountLinks().add(link);
	}

	@NonAuditableProperty(propertyName = "groupLinks")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "account", orphanRemoval = true, cascade = CascadeType.ALL)
	public Set<AccountGroupLink> getGroupLinks() {
		return _groupLinks;
	}

	public void setGroupLinks(final Set<AccountGroupLink> groups) {
		_groupLinks = groups;
	}

	@Transient
	public List<Group> getGroups() {
		// Unlike getUsers, no filtering is applied to the groups.
		return getGroupLinks().stream().map(AccountGroupLink::getGroup).collect(Collectors.toList());
	}

	// Joins each group's locale-specific display name with "|", in the order of gList.
	public String getGroupNameList(final List<Group> gList, final Locale locale) {
		StringBuilder groupNameList = new StringBuilder();
		for (final Group g : gList) {
			if (!groupNameList.isEmpty()) {
				groupNameList.append("|");
			}
			groupNameList.append(g.getDisplayName(locale));
		}
		return groupNameList.toString();
	}

	/** {@inheritDoc} */
	@Override
	@Column(nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedDate() {
		return super.getCreatedDate();
	}

	/** {@inheritDoc} */
	@Override
	@Column(nullable = false)
	public String getCreatedBy() {
		return super.getCreatedBy();
	}

	/** {@inheritDoc} */
	@Override
	@Column(nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	public Date getModifiedDate() {
		return super.getModifiedDate();
	}

	/** {@inheritDoc} */
	@Override
	@Column(nullable = false)
	public String getModifiedBy() {
		return super.getModifiedBy();
	}

	@ManyToOne
	@JoinColumn(name = "parent_id", foreignKey = @ForeignKey(name = "fk_account_parent_account"))
	@Nullable
	public Account getParent() {
		return _parent;
	}

	// Only the reference is set; the parent's name is not copied and its children set is not
	// updated, unlike associateWithParent, which also copies the name.
	public void setParent(final @Nullable Account parentAccount) {
		_parent = parentAccount;
	}

	@NonAuditableProperty(propertyName = "children")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
	public Set<Account> getChildren() {
		return _children;
	}

	void setChildren(final Set<Account> children) {
		_children = children;
	}

	@NonAuditableProperty(propertyName = "parentNameLower")
	@Column(name = "account_name_lower", nullable = false)
	public String getParentNameLower() {
		return parentNameLower;
	}

	public void setParentNameLower(final String parentNameLower) {
		// A null argument is ignored, so the previous lowercase value is kept.
		if (parentNameLower != null) {
			this.parentNameLower = parentNameLower.toLowerCase();
		}
	}

	/**
	 * Gets the sub-account name, empty if this is a parent account.
	 * 
	 * @return account name
	 */
	public String getSubName() {
		return _subName;
	}

	public void setSubName(final String subName) {
		// Null becomes "", so every top-level account has an empty sub-name rather than null.
		_subName = StringUtils.trimToEmpty(subName);
		setSubNameLower(_subName);
	}

	@Nullable
	@Column(name = "sub_name_lower")
	public String getSubNameLower() {
		return subNameLower;
	}

	public void setSubNameLower(final String subNameLower) {
		// StringUtils.lowerCase returns null for null, so unlike setParentNameLower this setter
		// can clear the field.
		this.subNameLower = StringUtils.lowerCase(subNameLower);
	}

	@NonAuditableProperty(propertyName = "disabled")
	@Column(nullable = false)
	@Convert(converter = YesNoConverter.class)
	public boolean isDisabled() {
		return _disabled;
	}

	public void setDisabled(final boolean disabled) {
		_disabled = disabled;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDisabledUntil() {
		return _disabledUntil;
	}

	public void setDisabledUntil(final @Nullable Date disabledUntil) {
		_disabledUntil = disabledUntil;
	}

	/**
	 * Disable the account for a set time (if > 0). If disableMins is < 0 then the account is disabled indefinitely. If 0 then nothing happens.
	 * 
	 * @param disableMins - duration to disable this account in minutes
	 */
	public void disable(final int disableMins) {
		// Zero means no change, even for an account that is already disabled.
		if (disableMins == 0) {
			return;
		}

		setDisabled(true);

		// A negative count disables indefinitely by clearing any earlier expiry; a positive one
		// sets the expiry that many minutes from now, e.g. 30 at 10:00 expires at 10:30.
		if (disableMins < 0) {
			setDisabledUntil(null);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.MINUTE, disableMins);
			setDisabledUntil(cal.getTime());
		}
	}

	/**
	 * Checks whether the account is currently disabled, clearing the disabled state once its period has expired.
	 * 
	 * @return boolean
	 */
	@Transient
	public boolean isCurrentlyDisabled() {
		// An enabled account returns false without looking at the expiry.
		if (!isDisabled()) {
			return false;
		}

		if (getDisabledUntil() == null) {
			return true;
		}

		// Once the expiry is in the past, the flag and the expiry are cleared on this object, so a
		// mere read can change persistent state; at the exact expiry instant the account still
		// counts as disabled.
		if (getDisabledUntil().before(new Date())) {
			setDisabled(false);
			setDisabledUntil(null);
			return false;
		}

		return true;
	}

	/**
	 * Retrieves the print cost adjustment rate for this account. The rate can be specified on this account, or in the case that this is a sub-account, on the parent account.
	 *
	 * @return the cost adjustment rate, with 100 denoting a 100% rate, i.e. actual cost applied
	 */
	@Transient
	public int getCostOverrideRate() {
		Attributes<AccountAttribute> attr = getAttributes();
		// Stays 100, the unadjusted cost, when neither this account nor its parent enables an
		// adjustment.
		int rate = 100;
		if (attr.getBoolean(Account.ATTRIB_APPLY_COST_ADJUSTMENT_RATE, false)) {
			rate = attr.getInteger(Account.ATTRIB_COST_ADJUSTMENT_RATE_PERCENT, 100);
		} else {
			// The parent is consulted only when this account does not enable its own rate, and it
			// must enable both the rate and its extension to sub-accounts. For example, a parent
			// with both flags on and percent 80 gives 80 to a sub-account without its own flag,
			// but with the sub-account flag off the result stays 100.
			if (isSubAccount() && getParent().getAttributes().getBoolean(ATTRIB_APPLY_COST_ADJUSTMENT_RATE, false)) {
				if (getParent().getAttributes().getBoolean(ATTRIB_APPLY_COST_ADJUSTMENT_RATE_TO_SUB_ACCOUNTS, false)) {
					rate = getParent().getAttributes().getInteger(Account.ATTRIB_COST_ADJUSTMENT_RATE_PERCENT, 100);
				}
			}
		}
		return rate;
	}

	@NonAuditableProperty(propertyName = "comments")
	@Column(length = 20, nullable = false)
	@Type(AccountCommentOptionUserType.class)
	public AccountCommentOption getComments() {
		return _comments;
	}

	public void setComments(final AccountCommentOption comments) {
		_comments = comments;
	}

	@NonAuditableProperty(propertyName = "invoicing")
	@Column(length = 20)
	@Type(AccountInvoiceOptionUserType.class)
	public AccountInvoiceOption getInvoicing() {
		return _invoicing;
	}

	public void setInvoicing(final AccountInvoiceOption invoicing) {
		_invoicing = invoicing;
	}

	@Column(length = 50)
	public String getSubPin() {
		return _subPin;
	}

	@Transient
	public String getFullPin() {
		return formatFullPin(isParentAccount(), getParentPin(), getSubPin());
	}

	public static String formatFullPin(final boolean isParent, final String parentPin, final String subPin) {
		// A parent account returns its own pin, and a sub-account joins parent and sub pins with
		// "-", e.g. "12" and "3" give "12-3", or just "3" when the parent pin is blank. A
		// sub-account with a blank sub pin yields "", as does any null pin after trimToEmpty.
		String pin = null;
		if (isParent) {
			pin = parentPin;
		} else if (StringUtils.isNotBlank(subPin)) {
			if (StringUtils.isNotBlank(parentPin)) {
				pin = parentPin + "-" + subPin;
			} else {
				pin = subPin;
			}
		}
		return StringUtils.trimToEmpty(pin);
	}

	public void setSubPin(final String subPin) {
		_subPin = subPin;
	}

	@Column(nullable = false)
	@Override
	public long getModifiedTicks() {
		return super.getModifiedTicks();
	}

	@ElementCollection
	@CollectionTable(name = "tbl_account_attribute",
			joinColumns = @JoinColumn(name = "account_id", foreignKey = @ForeignKey(name = "fk_account_attribute")),
			indexes = @Index(columnList = "attrib_name")
	)
	@MapKeyColumn(name = "attrib_name")
	@Column(name = "attrib_value")
	@Fetch(FetchMode.JOIN)
	@NonAuditableProperty(propertyName = "accountAttributeMap")
	@Deprecated
	public Map<String, AccountAttribute> getAccountAttributeMap() {
		// This is the same map that getAttributes wraps; each entry is a row of
		// tbl_account_attribute keyed by attrib_name and is fetched with a join when the account
		// loads.
		return attributes.getMap();
	}

	public void setAccountAttributeMap(final Map<String, AccountAttribute> accountAttributeMap) {
		attributes.setMap(accountAttributeMap);
	}

	@Transient
	public Attributes<AccountAttribute> getAttributes() {
		return attributes;
	}

	public boolean hasMaxAccumulationBalance() {
		// A missing attribute reads as 0.0, so only a positive limit counts.
		return attributes.getDouble(ATTRIB_MAX_ACCUMULATION_BALANCE, 0.0d) > 0.0;
	}

	@Transient
	public boolean isSubAccount() {
		// Any account with a parent reference is a sub-account, whatever its type.
		return _parent != null;
	}

	@Transient
	public boolean isParentAccount() {
		return _parent == null;
	}

	@Transient
	public User getUserAccountOwner() {
		// Rejects shared accounts and user accounts with no links; when there are several links,
		// the owner is whichever link the set yields first.
		if (getAccountType().isSharedAccount()) {
			throw new DomainException("Only user accounts have owner users.");
		}
		final Set<UserAccountLink> userLinks = getUserLinks();
		if (userLinks.isEmpty()) {
			throw new DomainException("A user account not linked to any users: " + this);
		}
		return userLinks.iterator().next().getUser();
	}

	public static String makeDisplayName(final String parentName, final @Nullable String subName, final Locale locale) {
		// The template account's stored name is replaced by a localized label. Otherwise a blank
		// or null sub-name yields just the parent name, and "parent\sub" is produced in the form
		// splitSharedAccountDisplayName takes apart again.
		if (parentName.equals(TEMPLATE_ACCOUNT_NAME)) {
			return getTemplateAccountDisplayName(locale);
		}
		if (StringUtils.isBlank(subName)) {
			return parentName;
		} else {
			return parentName + "\\" + subName;
		}
	}

	public static boolean isTemplateAccountDisplayName(final String accountName) {
		// Matches the localized label in both the default locale and English, so either form is
		// recognised.
		return accountName.equals(getTemplateAccountDisplayName(Locale.getDefault()))
				|| accountName.equals(getTemplateAccountDisplayName(Locale.ENGLISH));
	}

	@Transient
	public boolean isTemplateAccount() {
		return getParentName().equals(TEMPLATE_ACCOUNT_NAME);
	}

	@Transient
	public static String getTemplateAccountDisplayName(final Locale locale) {
		return Messages.getString(Group.class, locale, "Account.template-account");
	}

	@Transient
	public String getDisplayName() {
		return getDisplayName(Locale.getDefault());
	}

	/**
	 * Gets the account display name.
	 * 
	 * @return account name
	 */
	public String getDisplayName(final Locale locale) {
		// User accounts show only the parent name, so the template-label substitution in
		// makeDisplayName applies only to non-user accounts.
		if (getAccountType().isUserAccount()) {
			return getParentName();
		} else {
			return makeDisplayName(getParentName(), getSubName(), locale);
		}
	}

	/**
	 * Creates a detailed name describing the user or shared account.
	 * 
	 * @return detailed account name
	 */
	@Transient
	public String getAccountDetailedDisplayName() {
		if (getAccountType().isUserAccount()) {
			// The two kinds use different message keys, and the shared form takes the
			// default-locale display name.
			return Messages.getString(getClass(), "Account.user-account-for", getParentName());
		}
		return Messages.getString(getClass(), "Account.shared-account-called", getDisplayName());
	}

	/**
	 * Associates the parent account and subaccount. Also sets the parent name of the subaccount.
	 */
	public void associateWithParent(final Account parent) {
		setParent(parent);
		// A null parent clears the parent reference but leaves the current parent name as it was.
		if (parent != null) {
			setParentName(parent.getParentName());
		}
	}

	public ClientAccount sharedAccountToClientAccount(final boolean populatePin) {
		// Only shared accounts convert, and pins are copied only when populatePin is true;
		// otherwise they are not set on the client account.
		if (!isSharedAccount()) {
			throw new ApplicationException("Cannot convert a user account to a client account. " + this);
		}
		ClientAccount clientAccount = new ClientAccount(getId());
		clientAccount.setParentName(StringUtils.trimToEmpty(getParentName()));
		clientAccount.setSubName(StringUtils.trimToEmpty(getSubName()));
		if (populatePin) {
			clientAccount.setParentPin(StringUtils.trimToEmpty(getParentPin()));
			clientAccount.setSubPin(StringUtils.trimToEmpty(getSubPin()));
		}
		clientAccount.setInvoicing(getInvoicing());
		clientAccount.setComments(getComments());
		// isCurrentlyDisabled may clear an expired disable on this account as a side effect of the
		// conversion.
		clientAccount.setDisabled(isCurrentlyDisabled());
		return clientAccount;
	}

	/**
	 * Print information on this object to a string
	 * 
	 * @return string built with {@link org.apache.commons.lang.builder.ToStringBuilder}
	 */
	@Override
	public String toString() {
		ToStringBuilder tsb = createToStringBuilder()
				.append("id", getId())
				.append("name", makeDisplayName(_parentName, _subName, Locale.getDefault()))
				.append("type", _accountType)
				.append("balance", _balance)
				.append("restricted", _restricted);

		// The deleted flag appears in the text only when it is true.
		if (deleted) {
			tsb.append("deleted", deleted);
		}
		return tsb.toString();
	}

	@Transient
	public boolean isSharedAccount() {
		return getAccountType().isSharedAccount();
	}

	@Transient
	public boolean isBuiltInUserAccount() {
		return getAccountType().isBuiltInUserAccount();
	}

	@Transient
	public boolean isAnyUserPersonalAccount() {
		return getAccountType().isUserAccount();
	}

	/**
	 * Compares accounts based on ID, subname, parent name and type.
	 * 
	 * @param obj - the account to compare this object with
	 * @return <code>true</code> if both accounts have the same id, sub name, parent name and type
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Account) {
			Account a = (Account) obj;
			if (this == obj) {
				return true;
			}
			// Accounts are compared on id, sub-name, parent name and account type, and hashCode
			// uses the same four. Changing a name or the type of an account held in a hash-based
			// set, such as a parent's children, leaves it filed under the wrong hash.
			return new EqualsBuilder()
					.append(getId(), a.getId())
					.append(getSubName(), a.getSubName())
					.append(getParentName(), a.getParentName())
					.append(getAccountType(), a.getAccountType())
					.isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getId())
				.append(getSubName())
				.append(getParentName())
				.append(getAccountType())
				.toHashCode();
	}

	@Override
	@Transient
	public String getFriendlyName() {
		return getDisplayName();
	}

	/*
	 * Get the short/symbolic name of the type. User accounts report the user type name.
	 */
	@Override
	@Transient
	public String getTypeName() {
		// User accounts report the User type name, while shared accounts report their own class.
		if (isAnyUserPersonalAccount()) {
			return getTypeName(User.class);
		} else {
			return getTypeName(getClass());
		}
	}

	@Override
	@Transient
	public Map<String, AuditableBy> getAuditableBy() {
		return AUDITABLE_BY;
	}

	// Both values are read once from annotations on Account; NONPROPAGATE_KEYS feeds create, and
	// AUDITABLE_BY is what getAuditableBy returns.
	private static final Set<String> NONPROPAGATE_KEYS = NonPropagateHelper.getNonPropagateKeys(Account.class);
	private static final Map<String, AuditableBy> AUDITABLE_BY = AuditableBy.Helper.getAnnotatedByPropertyName(Account.class);

	/**
	 * Returns true if the given account is a shared sub-account of this account. Returns false if the param is a top level account.
	 *
	 * @param account account to test
	 * @return boolean true or false
	 */
	public boolean isChildAccount(final Account account) {
		// Compares the parent's id with this id rather than object identity, so a separately
		// loaded copy of the parent still matches; top-level and user accounts give false.
		return account.isSharedAccount() && account.isSubAccount() && (account.getParent().getId() == this.getId());
	}
}
