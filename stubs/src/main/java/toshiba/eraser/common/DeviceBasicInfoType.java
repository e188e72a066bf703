// Stand-in for the vendor's toshiba.eraser.common type DeviceBasicInfoType, which no package registry serves.
// It holds only the members this project calls.

package toshiba.eraser.common;

/** Its fields are bound as the elements of the SOAP message. */
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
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
