// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type DeviceBasicInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class DeviceBasicInfoType
{
    private java.lang.String mFPSerialNumber;

    public DeviceBasicInfoType()
    {
    }

    public java.lang.String getMFPSerialNumber()
    {
        return mFPSerialNumber;
    }

    public void setMFPSerialNumber(String value)
    {
        this.mFPSerialNumber = value;
    }
}
