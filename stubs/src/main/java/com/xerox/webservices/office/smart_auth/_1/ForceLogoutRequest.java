// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type ForceLogoutRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class ForceLogoutRequest
{
    private boolean allowCurrentJobToComplete;
    private String loggedReason;
    private String messageToUser;
    private String residualText;
    private String sessionID;

    public ForceLogoutRequest()
    {
    }

    public void setAllowCurrentJobToComplete(boolean value)
    {
        this.allowCurrentJobToComplete = value;
    }

    public void setLoggedReason(String value)
    {
        this.loggedReason = value;
    }

    public void setMessageToUser(String value)
    {
        this.messageToUser = value;
    }

    public void setResidualText(String value)
    {
        this.residualText = value;
    }

    public void setSessionID(String value)
    {
        this.sessionID = value;
    }
}
