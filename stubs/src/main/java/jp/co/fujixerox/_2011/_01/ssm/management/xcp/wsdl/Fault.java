// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl type Fault, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl;

public class Fault extends java.lang.Exception
{

    public Fault()
    {
    }
}
