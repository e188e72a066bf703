// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type AuthenticationType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public enum AuthenticationType
{
    XE_LDAP,
    XE_KERBEROS,
    XE_SMB,
    XE_NDS;

    public String value()
    {
        return name();
    }

    public static AuthenticationType fromValue(String v)
    {
        return valueOf(v);
    }
}
