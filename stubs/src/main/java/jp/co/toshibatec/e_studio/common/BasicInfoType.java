// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type BasicInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class BasicInfoType
{
    private java.lang.String status;
    private java.lang.String statusCode;
    private java.lang.String userName;

    public BasicInfoType()
    {
    }

    public java.lang.String getStatus()
    {
        return status;
    }

    public java.lang.String getStatusCode()
    {
        return statusCode;
    }

    public java.lang.String getUserName()
    {
        return userName;
    }
}
