// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ApplicationRegistration, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ApplicationRegistration
{
    private java.lang.String node;

    public ApplicationRegistration()
    {
    }

    public java.lang.String getNode()
    {
        return node;
    }
}
