/*
 * Holds the balance and restricted flag shared by both account kinds; both are boxed, so either
 * can be null, and ExtAccountUtils then leaves that key out.
 */
package biz.brarorex.pcng.ext.account;

/*
 * Base account that has basic shared attributes
 */
public abstract class BaseExtAccount implements ExtAccount
{
    protected Double _balance;
    protected Boolean _restricted;
    
    public Double getBalance()
    {
        return _balance;
    }

    public void setBalance(Double balance)
    {
        _balance = balance;
    }

    public Boolean isRestricted()
    {
        return _restricted;
    }

    public void setRestricted(Boolean restricted)
    {
        _restricted = restricted;
    }
    
}
