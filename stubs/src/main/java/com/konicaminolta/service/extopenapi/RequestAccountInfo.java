// Stand-in for the vendor's com.konicaminolta.service.extopenapi type RequestAccountInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class RequestAccountInfo
{
    private com.konicaminolta.service.extopenapi.TotalAccount totalAccount;

    public RequestAccountInfo()
    {
    }

    public com.konicaminolta.service.extopenapi.TotalAccount getTotalAccount()
    {
        return totalAccount;
    }
}
