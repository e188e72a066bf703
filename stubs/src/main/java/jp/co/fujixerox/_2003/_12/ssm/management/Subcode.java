// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management type Subcode, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management;

public class Subcode
{
    private java.lang.String localPart;

    public Subcode()
    {
    }

    public java.lang.String getLocalPart()
    {
        return localPart;
    }
}
