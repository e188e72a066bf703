// Stand-in for the vendor's jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription type Mlstring, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription;

public class Mlstring
{
    private String value;

    public Mlstring()
    {
    }

    public String getValue()
    {
        return value;
    }
}
