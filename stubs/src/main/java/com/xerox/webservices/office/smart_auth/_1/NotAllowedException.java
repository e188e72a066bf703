// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type NotAllowedException, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class NotAllowedException
{
    private Object currentSession;
    private Object reason;

    public NotAllowedException()
    {
    }

    public Object getCurrentSession()
    {
        return currentSession;
    }

    public Object getReason()
    {
        return reason;
    }
}
