// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeControlListButton, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeControlListButton
{
    private String iD;

    public TypeControlListButton()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
