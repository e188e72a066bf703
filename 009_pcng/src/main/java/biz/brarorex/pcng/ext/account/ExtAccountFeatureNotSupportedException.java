package biz.brarorex.pcng.ext.account;

/**
 * Thrown if a feature is not supported. The error should 
 * contain some helpful information as to why (i.e. the remedial
 * action required)
 *
 */
@SuppressWarnings("serial")
public class ExtAccountFeatureNotSupportedException extends ExtAccountException
{

    /**
     * Only constructors that take a message exist, so every throw must explain why the feature is
     * unavailable.
     */
    public ExtAccountFeatureNotSupportedException(String message)
    {
        super(message);
    }

    public ExtAccountFeatureNotSupportedException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
