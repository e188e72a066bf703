/*
 * Holds an account's balance and restricted flag in protected boxed fields that subclasses can set
 * directly; each starts null, and the accessors read and write them unchanged.
 */
package biz.brarorex.pcng.ext.account;

public abstract class BaseExtAccount implements ExtAccount {

  protected Double _balance;
  protected Boolean _restricted;
  
  @Override
  public Double getBalance() {
    return _balance;
  }
  
  @Override
  public void setBalance(final Double balance) {
    _balance = balance;
  }

  @Override
  public Boolean isRestricted() {
    return _restricted;
  }
  
  @Override
  public void setRestricted(final Boolean restricted) {
    _restricted = restricted;
  }

}
