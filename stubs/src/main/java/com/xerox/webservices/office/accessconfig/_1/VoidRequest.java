// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type VoidRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class VoidRequest
{

    public VoidRequest()
    {
    }
}
