// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type GetRegistrationResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

@jakarta.xml.bind.annotation.XmlType(name = "GetRegistrationResponse")
public class GetRegistrationResponse
{
    private Object browserType;
    private int checksum;
    private com.xerox.webservices.office.cuiregistration._1.Registration entry;

    public GetRegistrationResponse()
    {
    }

    public Object getBrowserType()
    {
        return browserType;
    }

    public int getChecksum()
    {
        return checksum;
    }

    public com.xerox.webservices.office.cuiregistration._1.Registration getEntry()
    {
        return entry;
    }
}
