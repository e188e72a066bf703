// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type AccountingException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class AccountingException extends java.lang.Exception
{

    public AccountingException()
    {
    }

    public AccountingException(String arg0)
    {
        super(arg0);
    }
}
