// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type GetRegistrationRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class GetRegistrationRequest
{
    private String name;

    public GetRegistrationRequest()
    {
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
