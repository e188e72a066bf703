// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqAppButton, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqAppButton
{
    private String name;

    public ReqAppButton()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
