// Stand-in for the vendor's com.konicaminolta.service.extopenapi type MediaInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class MediaInfo
{
    private short color;
    private short index;
    private short other;
    private short type;
    private short weight;

    public MediaInfo()
    {
    }

    public void setColor(short value)
    {
        this.color = value;
    }

    public void setIndex(short value)
    {
        this.index = value;
    }

    public void setOther(short value)
    {
        this.other = value;
    }

    public void setType(short value)
    {
        this.type = value;
    }

    public void setWeight(short value)
    {
        this.weight = value;
    }
}
