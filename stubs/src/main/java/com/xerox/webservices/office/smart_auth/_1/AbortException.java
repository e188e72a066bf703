// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type AbortException, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class AbortException
{
    private String loggedReason;
    private String residualText;

    public AbortException()
    {
    }

    public void setLoggedReason(String value)
    {
        this.loggedReason = value;
    }

    public void setResidualText(String value)
    {
        this.residualText = value;
    }
}
