// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetFunctionLimitationUser, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetFunctionLimitationUser
{
    private Object iD;

    public ResGetFunctionLimitationUser()
    {
    }

    public void setID(Object value)
    {
        this.iD = value;
    }
}
