// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AuthenticationState, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AuthenticationState
{
    private com.konicaminolta.service.extopenapi.CmTypeScreen screen;
    private short state;

    public AuthenticationState()
    {
    }

    public void setScreen(com.konicaminolta.service.extopenapi.CmTypeScreen value)
    {
        this.screen = value;
    }

    public void setState(short value)
    {
        this.state = value;
    }
}
