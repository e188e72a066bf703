// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type PrintJobProcessingForUserType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public enum PrintJobProcessingForUserType
{
    PRINT;

    public String value()
    {
        return name();
    }

    public static PrintJobProcessingForUserType fromValue(String v)
    {
        return valueOf(v);
    }
}
