// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAuthenticationFunction, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAuthenticationFunction
{
    private short authentication;
    private short confirmationScreen;
    private short counterLimit;
    private short counterManagement;
    private short downloadType;
    private short functionLimit;
    private short networkDeviceAuthentication;
    private short userAddress;
    private short userBox;
    private short userDefault;

    public TypeAuthenticationFunction()
    {
    }

    public void setAuthentication(short value)
    {
        this.authentication = value;
    }

    public void setConfirmationScreen(short value)
    {
        this.confirmationScreen = value;
    }

    public void setCounterLimit(short value)
    {
        this.counterLimit = value;
    }

    public void setCounterManagement(short value)
    {
        this.counterManagement = value;
    }

    public void setDownloadType(short value)
    {
        this.downloadType = value;
    }

    public void setFunctionLimit(short value)
    {
        this.functionLimit = value;
    }

    public void setNetworkDeviceAuthentication(short value)
    {
        this.networkDeviceAuthentication = value;
    }

    public void setUserAddress(short value)
    {
        this.userAddress = value;
    }

    public void setUserBox(short value)
    {
        this.userBox = value;
    }

    public void setUserDefault(short value)
    {
        this.userDefault = value;
    }
}
