// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type UserInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class UserInfo
{
    private Object authenticationAgentUUID;
    private Object fullyQualifiedUserName;

    public UserInfo()
    {
    }

    public Object getAuthenticationAgentUUID()
    {
        return authenticationAgentUUID;
    }

    public Object getFullyQualifiedUserName()
    {
        return fullyQualifiedUserName;
    }
}
