// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeScreenDeleteButton, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeScreenDeleteButton
{
    private short entry;

    public TypeScreenDeleteButton()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }
}
