// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeMessage, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeMessage
{
    private String value;

    public CmTypeMessage()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
