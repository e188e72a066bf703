// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FinishUpAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FinishUpAccount
{
    private com.konicaminolta.service.extopenapi.Fold fold;
    private String punch;
    private com.konicaminolta.service.extopenapi.Staple staple;

    public FinishUpAccount()
    {
    }

    public void setFold(com.konicaminolta.service.extopenapi.Fold value)
    {
        this.fold = value;
    }

    public void setPunch(String value)
    {
        this.punch = value;
    }

    public void setStaple(com.konicaminolta.service.extopenapi.Staple value)
    {
        this.staple = value;
    }
}
