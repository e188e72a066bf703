// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeSelectionDataSelection, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeSelectionDataSelection
{
    private String iD;
    private java.lang.String name;

    public TypeSelectionDataSelection()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setName(java.lang.String value)
    {
        this.name = value;
    }
}
