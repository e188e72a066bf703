// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.exclusion type ExclusiveContext, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.exclusion;

public class ExclusiveContext
{
    private java.lang.String expire;
    private java.lang.String identifier;

    public ExclusiveContext()
    {
    }

    public java.lang.String getExpire()
    {
        return expire;
    }

    public java.lang.String getIdentifier()
    {
        return identifier;
    }
}
