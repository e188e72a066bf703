// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceinfo type SoftwareListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceinfo;

public class SoftwareListType
{
    private java.util.List<jp.co.toshibatec.e_studio.common.SoftwareInfoType> software = new java.util.ArrayList<>();

    public SoftwareListType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.common.SoftwareInfoType> getSoftware()
    {
        return software;
    }
}
