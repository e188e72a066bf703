package biz.brarorex.pcng.domain;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents the link between an {@link Account} and a {@link Group}. {@link Account}'s and {@link Group}'s are
 * related through this class.
 *
 * When using the Account domain object to add groups, the Group <-> AccountGroupLink <-> Account links are kept
 * in sync.
 */
public class AccountGroupLink extends AuditableBase
{
  private Group     _group;
  private Account   _account;

  public AccountGroupLink()
  {
  }

  public AccountGroupLink(Group group, Account account)
  {
    setGroup(group);
    setAccount(account);
  }

  @Override
  public long getId()
  {
    return super.getId();
  }

  public Group getGroup()
  {
    return _group;
  }

  public void setGroup(Group group)
  {
    _group = group;
  }

  public Account getAccount()
  {
    return _account;
  }

  public void setAccount(Account account)
  {
    _account = account;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    // Equality uses only group and account, not id or audit fields, so a set keeps one link per
    // group-account pair.
    if (!(obj instanceof AccountGroupLink) || obj == null)
    {
      return false;
    }

    AccountGroupLink rhs = (AccountGroupLink)obj;
    return new EqualsBuilder()
      .append(_group, rhs._group)
      .append(_account, rhs._account)
      .isEquals();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Uses the same fields as equals. HashCodeBuilder requires odd seeds, and both values here are
    // odd.
    int seed1 = 99, seed2 = 7;
    return new HashCodeBuilder(seed1, seed2).append(_group).append(_account).toHashCode();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Calls getDisplayName on the account when one is set.
    return createToStringBuilder()
      .append("id", getId())
      .append("account", _account == null ? null : _account.getDisplayName())
      .append("group", _group)
      .append("createdDate", getCreatedDate())
      .toString();
  }
}
