// Stand-in for the vendor's com.konicaminolta.service.extopenapi type PrintConfiguration, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class PrintConfiguration
{
    private com.konicaminolta.service.extopenapi.SpecialAddressList specialAddressList;

    public PrintConfiguration()
    {
    }

    public void setSpecialAddressList(com.konicaminolta.service.extopenapi.SpecialAddressList value)
    {
        this.specialAddressList = value;
    }
}
