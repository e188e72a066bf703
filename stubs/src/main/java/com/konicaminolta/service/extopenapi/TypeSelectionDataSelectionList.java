// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeSelectionDataSelectionList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeSelectionDataSelectionList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.TypeSelectionDataSelection> selection = new java.util.ArrayList<>();

    public TypeSelectionDataSelectionList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.TypeSelectionDataSelection> getSelection()
    {
        return selection;
    }
}
