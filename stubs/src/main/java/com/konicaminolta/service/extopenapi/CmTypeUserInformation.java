// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeUserInformation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeUserInformation
{
    private com.konicaminolta.service.extopenapi.TypeUserInformationEmail email;

    public CmTypeUserInformation()
    {
    }

    public void setEmail(com.konicaminolta.service.extopenapi.TypeUserInformationEmail value)
    {
        this.email = value;
    }
}
