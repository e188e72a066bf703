// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type SetAccessConfigInfoRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class SetAccessConfigInfoRequest
{
    private com.xerox.webservices.office.accessconfig._1.AccessConfigInfo accessInfo;
    private String applicationName;

    public SetAccessConfigInfoRequest()
    {
    }

    public void setAccessInfo(com.xerox.webservices.office.accessconfig._1.AccessConfigInfo value)
    {
        this.accessInfo = value;
    }

    public void setApplicationName(String value)
    {
        this.applicationName = value;
    }
}
