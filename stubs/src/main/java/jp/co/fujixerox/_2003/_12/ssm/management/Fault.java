// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management type Fault, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management;

public class Fault
{
    private com.konicaminolta.service.extopenapi.Code code;
    private jp.co.toshibatec.e_studio.eventservice.DetailType detail;
    private java.lang.String identifier;
    private jp.co.fujixerox._2003._12.ssm.management.Subcode subcode;

    public Fault()
    {
    }

    public com.konicaminolta.service.extopenapi.Code getCode()
    {
        return code;
    }

    public jp.co.toshibatec.e_studio.eventservice.DetailType getDetail()
    {
        return detail;
    }

    public java.lang.String getIdentifier()
    {
        return identifier;
    }

    public jp.co.fujixerox._2003._12.ssm.management.Subcode getSubcode()
    {
        return subcode;
    }
}
