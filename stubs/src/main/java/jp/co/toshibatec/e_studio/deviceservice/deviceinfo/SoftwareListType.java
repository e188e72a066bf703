// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceinfo type SoftwareListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceinfo;

public class SoftwareListType
{
    private Object software;

    public SoftwareListType()
    {
    }

    public Object getSoftware()
    {
        return software;
    }
}
