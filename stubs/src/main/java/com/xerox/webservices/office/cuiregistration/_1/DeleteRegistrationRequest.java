// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type DeleteRegistrationRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class DeleteRegistrationRequest
{
    private Object checksum;
    private String name;

    public DeleteRegistrationRequest()
    {
    }

    public void setChecksum(Object value)
    {
        this.checksum = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
