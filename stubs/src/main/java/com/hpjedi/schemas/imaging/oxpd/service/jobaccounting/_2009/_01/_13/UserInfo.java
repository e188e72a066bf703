// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type UserInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class UserInfo
{
    private String authenticationAgentUUID;
    private String fullyQualifiedUserName;

    public UserInfo()
    {
    }

    public String getAuthenticationAgentUUID()
    {
        return authenticationAgentUUID;
    }

    public String getFullyQualifiedUserName()
    {
        return fullyQualifiedUserName;
    }
}
