// Stand-in for the vendor's com.hp.www.oxpd.helpers type OXPdFaultException, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.oxpd.helpers;

public class OXPdFaultException extends java.lang.Exception
{

    public OXPdFaultException()
    {
    }
}
