// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type QuotaType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class QuotaType
{
    private String balance;
    private boolean enable;
    private String quota;

    public QuotaType()
    {
    }

    public String getBalance()
    {
        return balance;
    }

    public void setBalance(String value)
    {
        this.balance = value;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable(boolean value)
    {
        this.enable = value;
    }

    public void setQuota(String value)
    {
        this.quota = value;
    }
}
