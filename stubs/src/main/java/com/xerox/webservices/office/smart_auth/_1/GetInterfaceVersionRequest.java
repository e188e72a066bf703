// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type GetInterfaceVersionRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class GetInterfaceVersionRequest
{

    public GetInterfaceVersionRequest()
    {
    }
}
