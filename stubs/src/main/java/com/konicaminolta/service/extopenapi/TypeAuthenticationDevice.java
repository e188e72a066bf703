// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAuthenticationDevice, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAuthenticationDevice
{
    private String fwVersion;
    private String manufacturer;
    private String product;
    private String serialNum;

    public TypeAuthenticationDevice()
    {
    }

    public void setFwVersion(String value)
    {
        this.fwVersion = value;
    }

    public void setManufacturer(String value)
    {
        this.manufacturer = value;
    }

    public void setProduct(String value)
    {
        this.product = value;
    }

    public void setSerialNum(String value)
    {
        this.serialNum = value;
    }
}
