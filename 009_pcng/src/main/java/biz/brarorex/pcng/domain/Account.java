package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An account with an optional parent: a null parent makes it a parent account, otherwise it is a
 * sub account. Names keep lower-case copies for case-insensitive searches.
 */
public class Account extends AuditableBase
{
  /**
   * A single backslash in the Java literal. Joins parent and sub names for display, e.g. "Sales"
   * and "East" show as "Sales\East".
   */
  public static final String       SUB_ACCOUNT_SEPARATOR                                                          = "\\";
  /**
   * Joins parent and sub PINs, e.g. "12" and "34" give "12-34".
   */
  public static final String       SUB_ACCOUNT_PIN_SEPARATOR                                                      = "-";

  /**
   * Marks the template account. makeDisplayName shows a localized label instead of this name.
   */
  public static final String       TEMPLATE_ACCOUNT_NAME                                                          = "!!template account!!";

  private AccountTypeEnum          _accountType;
  private String                   _parentName;
  private String                   _parentNameLower;                                                              // lower case copy for case insensitive searches
  private double                   _balance                                                                       = 0.0d;
  private boolean                  _restricted;
  private double                   _overdraft                                                                     = 0.0d;
  private boolean                  _useGlobalOverdraft                                                            = true;
  private String                   _parentPin                                                                     = "";
  private String                   _notes                                                                         = "";
  private boolean                  _deleted;
  private Date                     _deletedDate;
  private boolean                  _disabled;
  private Date                     _disabledUntil;
  private AccountInvoiceOption     _invoicing                                                                     = AccountInvoiceOption.USER_CHOICE_ON;
  private AccountCommentOption     _comments                                                                      = AccountCommentOption.COMMENT_OPTIONAL;

  private Account                  _parent                                                                        = null;
  private Set<Account>             _children                                                                      = new HashSet<Account>();
  private String                   _subName                                                                       = "";
  private String                   _subNameLower                                                                  = "";
  private String                   _subPin                                                                        = "";

  private Set<UserAccountLink>     _userLinks                                                                     = new HashSet<UserAccountLink>();
  private Set<AccountGroupLink>    _groupLinks                                                                    = new HashSet<AccountGroupLink>();
  /**
   * String key-value pairs. The keys below are read by getCostOverrideRate and
   * hasMaxAccumulationBalance.
   */
  private Attributes               _attributes                                                                    = new Attributes(new HashMap<String, String>());

  // custom quota attributes
  public static final String       ATTRIB_CUSTOM_QUOTA_PERIODS                                                    = "quota-custom-periods";
  public static final String       ATTRIB_SCHEDULE_PERIOD                                                         = "quota-schedule-period";
  public static final String       ATTRIB_SCHEDULE_AMOUNT                                                         = "quota-schedule-amount";
  public static final String       ATTRIB_MAX_ACCUMULATION_BALANCE                                                = "quota-max-accumulation-balance";

  // Printer Cost Adjustment attributes
  public static final String       ATTRIB_APPLY_COST_ADJUSTMENT_RATE                                              = "apply-printer-cost-adjustment-rate";
  public static final String       ATTRIB_COST_ADJUSTMENT_RATE_PERCENT                                            = "printer-cost-adjustment-rate-percent";
  public static final String       ATTRIB_APPLY_COST_ADJUSTMENT_RATE_TO_SUB_ACCOUNTS                              = "apply-printer-cost-adjustment-rate-to-sub-accounts";

  public Account()
  {
  }

  public Account(String accountName, AccountTypeEnum accountType)
  {
    setParentName(accountName);
    setAccountType(accountType);
  }

  public Account(String accountName)
  {
    setParentName(accountName);
    setSubName("");
    setAccountType(AccountTypeEnum.USER);
  }

  /**
   * The parent name is copied from the parent, so parent must not be null. Only this side is
   * linked; parent's children set is not changed here.
   */
  public Account(Account parent, String subName)
  {
    setParent(parent);
    setParentName(parent.getParentName());
    setSubName(subName);
    setAccountType(AccountTypeEnum.SHARED);
  }

  /**
   * Splits at the first separator only, so "A\B\C" gives {"A", "B\C"}. With no separator the sub
   * part is "". A null name throws NullPointerException.
   */
  public static String[] splitSharedAccountDisplayName(String displayName)
  {
    String[] result = new String[2];
    int sepIndex = displayName.indexOf(SUB_ACCOUNT_SEPARATOR);
    if (sepIndex < 0)
    {
      result[0] = displayName;
      result[1] = "";
    }
    else
    {
      result[0] = displayName.substring(0, sepIndex);
      result[1] = displayName.substring(sepIndex + SUB_ACCOUNT_SEPARATOR.length());
    }
    return result;
  }

  /**
   * Splits at the first dash only, so "12-34" gives {"12", "34"} and "12" gives {"12", ""}.
   */
  public static String[] splitSharedAccountDisplayCode(String fullAccountCode)
  {
    String[] result = new String[2];
    int sepIndex = fullAccountCode.indexOf(SUB_ACCOUNT_PIN_SEPARATOR);
    if (sepIndex < 0)
    {
      result[0] = fullAccountCode;
      result[1] = "";
    }
    else
    {
      result[0] = fullAccountCode.substring(0, sepIndex);
      result[1] = fullAccountCode.substring(sepIndex + SUB_ACCOUNT_SEPARATOR.length());
    }
    return result;
  }

  // getters and setters follow
  @Override
  public long getId()
  {
    return super.getId();
  }

  public AccountTypeEnum getAccountType()
  {
    return _accountType;
  }

  public void setAccountType(AccountTypeEnum accountType)
  {
    _accountType = accountType;
  }

  public String getParentName()
  {
    return _parentName;
  }

  public void setParentName(String name)
  {
    // Null or padded input becomes a trimmed, non-null name. The lower-case copy is refreshed at
    // the same time so searches match the stored name.
    _parentName = StringUtils.trimToEmpty(name);
    if (_parentName != null)
    {
      _parentNameLower = _parentName.toLowerCase();
    }
  }

  public double getBalance()
  {
    return _balance;
  }

  public void setBalance(double balance)
  {
    _balance = balance;
  }

  /**
   * Adds the amount as given, and a negative amount debits. Nothing here checks the overdraft or
   * the restricted flag. Returns the new balance.
   */
  public double adjustBalance(double addAmount)
  {
    _balance += addAmount;
    return _balance;
  }

  public boolean isRestricted()
  {
    return _restricted;
  }

  public void setRestricted(boolean restricted)
  {
    _restricted = restricted;
  }

  public double getOverdraft()
  {
    return _overdraft;
  }

  /**
   * Zero is allowed. A negative overdraft throws DomainException.
   */
  public void setOverdraft(double overdraft)
  {
    if (overdraft < 0)
    {
      throw new DomainException("Cannot have a negative overdraft");
    }
    _overdraft = overdraft;
  }

  public String getParentPin()
  {
    return _parentPin;
  }

  public void setParentPin(String pin)
  {
    _parentPin = pin;
  }

  public boolean isUseGlobalOverdraft()
  {
    return _useGlobalOverdraft;
  }

  public void setUseGlobalOverdraft(boolean useGlobalOverdraft)
  {
    _useGlobalOverdraft = useGlobalOverdraft;
  }

  public String getNotes()
  {
    return _notes;
  }

  public void setNotes(String notes)
  {
    _notes = notes;
  }

  public boolean isDeleted()
  {
    return _deleted;
  }

  public void setDeleted(boolean deleted)
  {
    _deleted = deleted;
  }

  public Date getDeletedDate()
  {
    return _deletedDate;
  }

  public void setDeletedDate(Date deletedDate)
  {
    _deletedDate = deletedDate;
  }

  public Set<UserAccountLink> getUserLinks()
  {
    return _userLinks;
  }

  public void setUserLinks(Set<UserAccountLink> users)
  {
    _userLinks = users;
  }

  /**
   * There is no inverse of a user to account link for a shared account - use this helper method to get at the users
   * associated with the shared account.
   *
   * @return the list of users associated with the account
   */
  public List<User> getUsers()
  {
    Set<UserAccountLink> usrLinks = getUserLinks();
    List<User> l = new ArrayList<User>(usrLinks.size());
    for (UserAccountLink link : usrLinks)
    {
      User user = link.getUser();
      // Users flagged deleted are skipped, so the list can be shorter than getUserLinks().
      if (user.isDeleted())
      {
        // ignore deleted users
      }
      else
      {
        l.add(link.getUser());
      }
    }
    return l;
  }

  /**
   * Helper function to output a verticle bar separated list of user names.
   *
   * @param uList
   *          the list of users.
   * @return output "|" separated list. e.g. user1|user2|...
   */
  public String getUserNameList(List<User> uList)
  {
    StringBuilder userNameList = new StringBuilder();
    for (User u : uList)
    {
      // The separator goes only between names, so an empty list gives "".
      if (userNameList.length() > 0)
      {
        userNameList.append("|");
      }
      userNameList.append(u.getUserName());
    }
    return userNameList.toString();
  }

  /**
   * This method should only really be used by a user helper to either add a user to an account or create a shared
   * account. It will ensure that the domain is consistent.
   *
   * @param user
   *          the user to add to the account.
   */
  public void addUser(User user)
  {
    if (user == null)
    {
      throw new IllegalArgumentException("Cannot add null user");
    }

    // The same link object goes into both sets, so navigating from the account or from the user
    // finds it.
    UserAccountLink link = new UserAccountLink(user, this);
    this.getUserLinks().add(link);
    user.getAccountLinks().add(link);
  }

  /**
   * This method should only really be used by a group helper to either add a group to an account or create a shared
   * account. It will ensure that the domain is consistent.
   *
   * @param group
   *          the group to add to the account.
   */
  public void addGroup(Group group)
  {
    if (group == null)
    {
      throw new IllegalArgumentException("Cannot add null group");
    }

    // As in addUser, the same link is added to both the account and the group.
    AccountGroupLink link = new AccountGroupLink(group, this);
    this.getGroupLinks().add(link);
    group.getAccountLinks().add(link);
  }

  public Set<AccountGroupLink> getGroupLinks()
  {
    return _groupLinks;
  }

  public void setGroupLinks(Set<AccountGroupLink> groups)
  {
    _groupLinks = groups;
  }

  /**
   * There is no inverse of a group to account link for a shared account - use this helper method to get at the groups
   * associated with the shared account.
   *
   * @return the list of groups associated with the account
   */
  public List<Group> getGroups()
  {
    Set<AccountGroupLink> grpLinks = getGroupLinks();
    List<Group> l = new ArrayList<Group>(grpLinks.size());
    for (AccountGroupLink link : grpLinks)
    {
      // Unlike getUsers, groups are not filtered here.
      l.add(link.getGroup());
    }
    return l;
  }

  /**
   * Helper function to output a verticle bar separated list of group names.
   *
   * @param gList
   *          the list of groups.
   * @param locale
   *          the preferred locale for the output.
   * @return output "|" separated list. e.g. group1|group2|...
   */
  public String getGroupNameList(List<Group> gList, Locale locale)
  {
    StringBuilder groupNameList = new StringBuilder();
    for (Group g : gList)
    {
      if (groupNameList.length() > 0)
      {
        groupNameList.append("|");
      }
      groupNameList.append(g.getDisplayName(locale));
    }
    return groupNameList.toString();

  }

  @Override
  public Date getCreatedDate()
  {
    return super.getCreatedDate();
  }

  @Override
  public String getCreatedBy()
  {
    return super.getCreatedBy();
  }

  @Override
  public Date getModifiedDate()
  {
    return super.getModifiedDate();
  }

  @Override
  public String getModifiedBy()
  {
    return super.getModifiedBy();
  }

  public Account getParent()
  {
    return _parent;
  }

  public void setParent(Account parentAccount)
  {
    _parent = parentAccount;
  }

  public Set<Account> getChildren()
  {
    return _children;
  }

  @SuppressWarnings("unused")
  void setChildren(Set<Account> children)
  {
    _children = children;
  }

  public String getParentNameLower()
  {
    return _parentNameLower;
  }

  /**
   * Stores the given name in lower case. A null value is ignored.
   *
   * @param parentNameLower
   */
  public void setParentNameLower(String parentNameLower)
  {
    // A null argument leaves the current lower-case name unchanged.
    if (parentNameLower != null)
    {
      this._parentNameLower = parentNameLower.toLowerCase();
    }
  }

  public String getSubName()
  {
    return _subName;
  }

  public void setSubName(String subName)
  {
    this._subName = subName;
    // The sub name is stored untrimmed, unlike the parent name. A null sub name gives a null
    // lower-case copy.
    this._subNameLower = StringUtils.lowerCase(this._subName);
  }

  public String getSubNameLower()
  {
    return _subNameLower;
  }

  public void setSubNameLower(String subNameLower)
  {
    this._subNameLower = StringUtils.lowerCase(subNameLower);
  }

  public boolean isDisabled()
  {
    return _disabled;
  }

  public void setDisabled(boolean disabled)
  {
    this._disabled = disabled;
  }

  public Date getDisabledUntil()
  {
    return _disabledUntil;
  }

  public void setDisabledUntil(Date disabledUntil)
  {
    this._disabledUntil = disabledUntil;
  }

  /**
   * Minutes: 0 changes nothing, a negative value disables with no end time, and a positive value
   * disables until now plus that many minutes, e.g. 30 at 10:00 gives 10:30.
   */
  public void disable(int disableMins)
  {
    if (disableMins == 0)
    {
      return;
    }

    setDisabled(true);
    if (disableMins < 0) // forever
    {
      setDisabledUntil(null);
    }
    else
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      cal.add(Calendar.MINUTE, disableMins);
      setDisabledUntil(cal.getTime());
    }
  }

  /**
   * Not a pure query: once disabledUntil has passed, this clears both the flag and the end time. A
   * set flag with a null end time means disabled indefinitely.
   */
  public boolean isCurrentlyDisabled()
  {
    if (!isDisabled())
    {
      return false;
    }

    if (getDisabledUntil() == null)
    {
      return true;
    }

    // check if time offset has passed.
    if (getDisabledUntil().before(new Date()))
    {
      // disable expired. clear fields.
      setDisabled(false);
      setDisabledUntil(null);
      return false;
    }

    // still disabled.
    return true;
  }

  /**
   * Returns a percentage where 100 means no adjustment. The account's own flag wins. A sub account
   * inherits the parent's rate only when the parent sets both flags, e.g. parent rate 80 gives 80.
   */
  public int getCostOverrideRate()
  {
    Attributes attr = getAttributes();
    int rate = 100;

    if (attr.getBoolean(ATTRIB_APPLY_COST_ADJUSTMENT_RATE, false))
    {
      rate = attr.getInteger(ATTRIB_COST_ADJUSTMENT_RATE_PERCENT, 100);
    } else if (this.isSubAccount() &&
               getParent().getAttributes().getBoolean(ATTRIB_APPLY_COST_ADJUSTMENT_RATE, false) &&
               getParent().getAttributes().getBoolean(ATTRIB_APPLY_COST_ADJUSTMENT_RATE_TO_SUB_ACCOUNTS, false))
    {
      rate = getParent().getAttributes().getInteger(ATTRIB_COST_ADJUSTMENT_RATE_PERCENT, 100);
    }

    return rate;
  }

  public AccountCommentOption getComments()
  {
    return _comments;
  }

  public void setComments(AccountCommentOption comments)
  {
    this._comments = comments;
  }

  public AccountInvoiceOption getInvoicing()
  {
    return _invoicing;
  }

  public void setInvoicing(AccountInvoiceOption invoicing)
  {
    this._invoicing = invoicing;
  }

  public String getSubPin()
  {
    return _subPin;
  }

  /**
   * Gets the full pin of this account. For a parent account this is the parent pin. For a sub account this is the
   * parent pin and sub pin joined by the pin separator, or just the sub pin if there is no parent pin.
   *
   * @return the full account pin, or an empty string if there is none.
   */
  public String getFullPin()
  {
    return formatFullPin(isParentAccount(), getParentPin(), getSubPin());
  }

  /**
   * A parent account returns its parent PIN. A sub account with a blank sub PIN returns "".
   * Otherwise "12" and "34" give "12-34", and a blank parent PIN gives "34". The result is trimmed
   * and never null.
   */
  public static String formatFullPin(boolean isParent, String parentPin, String subPin)
  {
    String pin = null;
    if (isParent)
    {
      pin = parentPin;
    } else if (StringUtils.isNotBlank(subPin))
    {
      if (StringUtils.isNotBlank(parentPin))
      {
        pin = parentPin + SUB_ACCOUNT_PIN_SEPARATOR + subPin;
      } else
      {
        pin = subPin;
      }
    }
    return StringUtils.trimToEmpty(pin);
  }

  public void setSubPin(String subPin)
  {
    this._subPin = subPin;
  }

  /**
   * Returns the map of the account attributes.
   * @return the attribute map.
   */
  public Map<String, String> getAccountAttributeMap()
  {
    return this._attributes.getMap();
  }

  /**
   * Sets the map of the account attributes.
   * @param accountAttributeMap the attribute map to set.
   */
  public void setAccountAttributeMap(Map<String, String> accountAttributeMap)
  {
    this._attributes.setMap(accountAttributeMap);
  }

  /**
   * Gets the internal attributes.
   * @return the attributes.
   */
  public Attributes getAttributes()
  {
    return _attributes;
  }

  /**
   * Sets the internal attribute list. If you are trying to set specific attributes just
   * get the attributes map, modify it and setAttributes again.
   *
   * @param accountAttributes the account attributes to set.
   */
  public void setAttributes(Attributes accountAttributes)
  {
    this._attributes = accountAttributes;
  }

  // shorthand
  public boolean hasMaxAccumulationBalance()
  {
    // Only a value above zero counts. A missing attribute defaults to 0 and means no maximum.
    return this._attributes.getDouble(ATTRIB_MAX_ACCUMULATION_BALANCE, 0d) > 0d;
  }

  /**
   * Check if this is a sub account. A sub account has a reference to a parent. A parent account has a null parent
   * reference.
   *
   * @return true if this is a sub account (has parent).
   */
  public boolean isSubAccount()
  {
    return _parent != null;
  }

  /**
   * Checks if this is a parent account. A sub account has a reference to a parent. A parent account has a null parent
   * reference.
   *
   * @return true if this is a parent account.
   */
  public boolean isParentAccount()
  {
    return _parent == null;
  }

  /**
   * Returns the user who owns this account. This for user accounts generally mean a user's personal account
   * (i.e. user accounts always have one owner - the linked user).
   *
   * @return the user that owns this account.
   */
  public User getUserAccountOwner()
  {
    // Shared accounts and user accounts with no links both throw DomainException. With several
    // links, the set's iteration order decides which user is returned.
    if (getAccountType().isSharedAccount())
    {
      throw new DomainException("Only user accounts have owner users.");
    }

    Set<UserAccountLink> userLinks = getUserLinks();
    if (userLinks.size() == 0)
    {
      throw new DomainException("A user account not linked to any users: " + this);
    }
    // the UserAccountLinks in the userLinks set should only be accounts where
    // this is a user account and only one user per personal account.
    return userLinks.iterator().next().getUser();
  }

  /**
   * Based on the an account parent and sub names creates a combined display representation.
   *
   * @param parentName
   *          the name in the parent field
   * @param subName
   *          the name in the sub field
   * @param locale
   *          the current active locale
   * @return the full concatenated name. generally parent\sub.
   */
  public static String makeDisplayName(String parentName, String subName, Locale locale)
  {
    // we handle templates accounts with special language message.
    if (parentName.equals(TEMPLATE_ACCOUNT_NAME))
    {
      return getTemplateAccountDisplayName(locale);
    }

    // A null, empty or whitespace sub name gives the parent name alone.
    if (StringUtils.isBlank(subName))
    {
      return parentName;
    }
    return parentName + SUB_ACCOUNT_SEPARATOR + subName;
  }

  public static boolean isTemplateAccountDisplayName(String accountName)
  {
    // based on locale see if there is a match
    if (!accountName.equals(getTemplateAccountDisplayName(Locale.getDefault())) &&
        !accountName.equals(getTemplateAccountDisplayName(Locale.ENGLISH)))
    {
      return false;
    }

    return true;
  }

  public boolean isTemplateAccount()
  {
    return getParentName().equals(TEMPLATE_ACCOUNT_NAME);
  }

  public static String getTemplateAccountDisplayName(Locale locale)
  {
    return Messages.getString(Group.class, locale, "Account.template-account");
  }

  /**
   * Calls getDisplayName(Locale.getDefault()).
   *
   * @return the full name of the account parent\sub for shared accounts and just parent for user accounts.
   * @see getDisplayName(Locale)
   */
  public String getDisplayName()
  {
    return getDisplayName(Locale.getDefault());
  }

  /**
   * Gets the display name of this account. For user accounts this is the parent name. For all other accounts this is
   * the combined parent and sub name.
   *
   * @return the display name of this account for the given locale.
   * @see getAccountDetailedDisplayName()
   */
  public String getDisplayName(Locale locale)
  {
    // default implementation of getDisplayName still uses parent then sub name.
    // its assumed the caller of this method needs to be aware of the
    // conversion of display user account's from the parent name to "User Account"
    if (this.getAccountType().isUserAccount())
    {
      return this.getParentName();
    }
    return makeDisplayName(getParentName(), getSubName(), locale);
  }

  /**
   * Gets the detailed display name of this account. For shared accounts this is just the display name.
   *
   * For user accounts its something like: User Account for user1
   *
   * @return the value described above as a localized string.
   */
  public String getAccountDetailedDisplayName()
  {
    if (this.getAccountType().isUserAccount())
    {
      return Messages.getString(getClass(), "Account.user-account-for", getParentName());
    }
    return Messages.getString(getClass(), "Account.shared-account-called", getDisplayName());
  }

  /**
   * Associates this account with the given in parent account.
   *
   * @param inParent
   */
  public void associateWithParent(Account inParent)
  {
    // A null parent detaches the account but keeps its current parent name.
    setParent(inParent);
    if (inParent != null)
    {
      setParentName(inParent.getParentName());
    }
  }

  /**
   * Converts this account to a ClientAccount. Will only successfully run on a shared account.
   *
   * @param populatePin
   *          if true the pin info is also populated into the client account.
   * @return the client account representation of this shared account.
   */
  public ClientAccount sharedAccountToClientAccount(boolean populatePin)
  {
    // Anything that is not a shared account throws ApplicationException.
    if (!isSharedAccount())
    {
      throw new ApplicationException("Cannot convert a user account to a client account. " + this);
    }

    ClientAccount clientAccount = new ClientAccount(getId());
    clientAccount.setParentName(StringUtils.trimToEmpty(this.getParentName()));
    clientAccount.setSubName(StringUtils.trimToEmpty(this.getSubName()));

    if (populatePin)
    {
      clientAccount.setParentPin(StringUtils.trimToEmpty(this.getParentPin()));
      clientAccount.setSubPin(StringUtils.trimToEmpty(this.getSubPin()));
    }

    clientAccount.setInvoicing(this.getInvoicing());
    clientAccount.setComments(this.getComments());
    // Goes through isCurrentlyDisabled, so converting can clear an expired disable on this
    // account.
    clientAccount.setDisabled(this.isCurrentlyDisabled());

    return clientAccount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    ToStringBuilder tsb = createToStringBuilder().append("id", getId()).append("name",
        makeDisplayName(_parentName, _subName, Locale.getDefault())).append("type", _accountType).append("balance",
            _balance).append("restricted", _restricted);

    // The deleted flag is printed only when it is true.
    if (_deleted)
    {
      tsb.append("deleted", _deleted);
    }

    return tsb.toString();
  }

  //
  // Account Domain Helper Methods
  //

  public boolean isSharedAccount()
  {
    return getAccountType().isSharedAccount();
  }

  public boolean isBuiltInUserAccount()
  {
    return getAccountType().isBuiltInUserAccount();
  }

  public boolean isAnyUserPersonalAccount()
  {
    return getAccountType().isUserAccount();
  }

}
