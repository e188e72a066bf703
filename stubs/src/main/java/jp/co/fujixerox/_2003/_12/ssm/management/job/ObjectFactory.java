// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.job type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.job;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public Object createJobInfoDeviceJobInformation(Object arg0)
    {
        return null;
    }
}
