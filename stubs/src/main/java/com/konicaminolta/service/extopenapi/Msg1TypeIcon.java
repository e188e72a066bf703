// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Msg1TypeIcon, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Msg1TypeIcon
{
    private short no;

    public Msg1TypeIcon()
    {
    }

    public void setNo(short value)
    {
        this.no = value;
    }
}
