// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type BasicInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class BasicInfo
{
    private java.lang.String status;
    private java.lang.String userName;

    public BasicInfo()
    {
    }

    public java.lang.String getStatus()
    {
        return status;
    }

    public java.lang.String getUserName()
    {
        return userName;
    }
}
