// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeState, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeState
{
    private com.konicaminolta.service.extopenapi.TypeDisusedControlList disusedControlList;
    private com.konicaminolta.service.extopenapi.TypeMustControlList mustControlList;

    public TypeState()
    {
    }

    public void setDisusedControlList(com.konicaminolta.service.extopenapi.TypeDisusedControlList value)
    {
        this.disusedControlList = value;
    }

    public void setMustControlList(com.konicaminolta.service.extopenapi.TypeMustControlList value)
    {
        this.mustControlList = value;
    }
}
