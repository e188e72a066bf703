/*
 * Unchecked error for the external account code, so callers need not declare it; ExtAccountUtils
 * throws it for a missing account type, and ExtAccountFeatureNotSupportedException extends it.
 */
package biz.brarorex.pcng.ext.account;

/**
 * Class representing an Ext.Account error in the code 
 *
 */
@SuppressWarnings("serial")
public class ExtAccountException extends RuntimeException
{
    public ExtAccountException()
    {
        super();
    }

    public ExtAccountException(String message)
    {
        super(message);
    }

    public ExtAccountException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExtAccountException(Throwable cause)
    {
        super(cause);
    }
    
}
