// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type CredentialEventType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class CredentialEventType
{
    private java.lang.String deviceID;
    private String password;
    private String sessionID;
    private String userName;

    public CredentialEventType()
    {
    }

    public java.lang.String getDeviceID()
    {
        return deviceID;
    }

    public String getPassword()
    {
        return password;
    }

    public String getSessionID()
    {
        return sessionID;
    }

    public String getUserName()
    {
        return userName;
    }
}
