// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type URLListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class URLListType implements java.io.Serializable
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLSettingType> uRL = new java.util.ArrayList<>();

    public URLListType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLSettingType> getURL()
    {
        return uRL;
    }
}
