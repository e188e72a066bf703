// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeUserInformationEmail, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeUserInformationEmail
{
    private String address;

    public TypeUserInformationEmail()
    {
    }

    public void setAddress(String value)
    {
        this.address = value;
    }
}
