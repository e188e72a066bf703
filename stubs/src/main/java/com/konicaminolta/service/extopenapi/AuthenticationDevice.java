// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AuthenticationDevice, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AuthenticationDevice
{
    private java.lang.String manufacturer;

    public AuthenticationDevice()
    {
    }

    public java.lang.String getManufacturer()
    {
        return manufacturer;
    }
}
