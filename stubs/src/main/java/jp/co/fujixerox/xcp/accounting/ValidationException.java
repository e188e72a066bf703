// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type ValidationException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class ValidationException extends jp.co.fujixerox.xcp.accounting.AccountingException
{

    public ValidationException()
    {
    }

    public ValidationException(String arg0)
    {
        super(arg0);
    }
}
