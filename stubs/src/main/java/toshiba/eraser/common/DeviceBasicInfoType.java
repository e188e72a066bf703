// Stand-in for the vendor's toshiba.eraser.common type DeviceBasicInfoType, which no package registry serves.
// It holds only the members this project calls.

package toshiba.eraser.common;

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
}
