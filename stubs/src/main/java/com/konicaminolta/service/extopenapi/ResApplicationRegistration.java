// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResApplicationRegistration, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResApplicationRegistration
{
    private java.lang.String name;
    private short no;

    public ResApplicationRegistration()
    {
    }

    public java.lang.String getName()
    {
        return name;
    }

    public short getNo()
    {
        return no;
    }
}
