// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResNotifyCounterUser, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResNotifyCounterUser
{
    private Object iD;

    public ResNotifyCounterUser()
    {
    }

    public void setID(Object value)
    {
        this.iD = value;
    }
}
