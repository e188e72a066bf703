/*
 * Holds the fields common to usage log records: when the usage happened, the user, the linked
 * account, the charged and standard costs, and whether the usage was allowed and whether it was
 * fully refunded. Subclasses inherit these accessors as they are. The only checks are in the two
 * cost setters, which reject negative values with a DomainException.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

public abstract class AbstractUsageLog extends DomainBase implements UsageLog
{
  private Date    _usageDate;
  /**
   * Stored independently of the usage date; no setter derives one from the other, so callers must
   * set both.
   */
  private Date    _usageDay;
  private User    _usedByUser;

  private Account _associatedWithAccount; // SharedAccount or
                                          // UserAccount
  private double  _usageCost;
  private double  _standardUsageCost;
  private boolean _usageAllowed;
  private boolean _fullyRefunded;

  public Date getUsageDate()
  {
    return _usageDate;
  }

  public void setUsageDate(Date usageDate)
  {
    _usageDate = usageDate;
  }

  public Date getUsageDay()
  {
    return _usageDay;
  }

  public void setUsageDay(Date usageDay)
  {
    _usageDay = usageDay;
  }

  public User getUsedByUser()
  {
    return _usedByUser;
  }

  public void setUsedByUser(User usedByUser)
  {
    _usedByUser = usedByUser;
  }

  public double getUsageCost()
  {
    return _usageCost;
  }

  public void setUsageCost(double usageCost)
  {
    // Zero is accepted; only a strictly negative cost throws, and the previous value is then left
    // unchanged.
    if (usageCost < 0)
    {
      throw new DomainException("Usage cost cannot be negative");
    }

    _usageCost = usageCost;
  }

  public double getStandardUsageCost()
  {
    return _standardUsageCost;
  }

  public void setStandardUsageCost(double standardUsageCost)
  {
    // Same rule as the usage cost: 0.0 passes, while -0.01 throws before the field changes.
    if (standardUsageCost < 0)
    {
      throw new DomainException("Standard usage cost cannot be negative");
    }

    _standardUsageCost = standardUsageCost;
  }

  public boolean isUsageAllowed()
  {
    return _usageAllowed;
  }

  public void setUsageAllowed(boolean allowed)
  {
    _usageAllowed = allowed;
  }

  public Account getAssociatedWithAccount()
  {
    return _associatedWithAccount;
  }

  public void setAssociatedWithAccount(Account associatedWithAccount)
  {
    _associatedWithAccount = associatedWithAccount;
  }

  public boolean isFullyRefunded()
  {
    return _fullyRefunded;
  }

  public void setFullyRefunded(boolean fullyRefunded)
  {
    _fullyRefunded = fullyRefunded;
  }
}
