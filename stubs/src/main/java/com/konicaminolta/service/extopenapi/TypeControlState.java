// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeControlState, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeControlState
{
    private com.konicaminolta.service.extopenapi.TypeAuthenticationDevice authenticationDevice;
    private com.konicaminolta.service.extopenapi.TypeState state;

    public TypeControlState()
    {
    }

    public void setAuthenticationDevice(com.konicaminolta.service.extopenapi.TypeAuthenticationDevice value)
    {
        this.authenticationDevice = value;
    }

    public void setState(com.konicaminolta.service.extopenapi.TypeState value)
    {
        this.state = value;
    }
}
