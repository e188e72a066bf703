// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeSelectionDataSelection, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeSelectionDataSelection
{
    private String iD;
    private Object name;

    public TypeSelectionDataSelection()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setName(Object value)
    {
        this.name = value;
    }
}
