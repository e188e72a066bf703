// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management type Fault, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management;

public class Fault
{
    private javax.xml.namespace.QName code;
    private jp.co.fujixerox._2003._12.ssm.management.Fault.Detail detail;
    private java.lang.String identifier;
    private jp.co.fujixerox._2003._12.ssm.management.Subcode subcode;

    public Fault()
    {
    }

    public javax.xml.namespace.QName getCode()
    {
        return code;
    }

    public jp.co.fujixerox._2003._12.ssm.management.Fault.Detail getDetail()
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

    public static class Detail
    {
        private java.util.List<org.w3c.dom.Element> any2 = new java.util.ArrayList<>();

        public Detail()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAny2()
        {
            return any2;
        }
    }
}
