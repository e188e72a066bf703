// Stand-in for the vendor's jp.co.toshibatec.e_studio.common.exception type EBridgeServiceExceptionType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common.exception;

public class EBridgeServiceExceptionType
{
    private String description;
    private String deviceErrorCode;
    private Object faultType;

    public EBridgeServiceExceptionType()
    {
    }

    public String getDescription()
    {
        return description;
    }

    public String getDeviceErrorCode()
    {
        return deviceErrorCode;
    }

    public Object getFaultType()
    {
        return faultType;
    }

    public void setDescription(String value)
    {
        this.description = value;
    }
}
