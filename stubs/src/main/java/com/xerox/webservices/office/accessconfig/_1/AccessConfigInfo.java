// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type AccessConfigInfo, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class AccessConfigInfo
{
    private com.xerox.webservices.office.accessconfig._1.AccessDisplayType accessDisplay;
    private String allowUserList;

    public AccessConfigInfo()
    {
    }

    public void setAccessDisplay(com.xerox.webservices.office.accessconfig._1.AccessDisplayType value)
    {
        this.accessDisplay = value;
    }

    public void setAllowUserList(String value)
    {
        this.allowUserList = value;
    }
}
