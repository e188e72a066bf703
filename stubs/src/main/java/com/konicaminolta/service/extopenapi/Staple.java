// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Staple, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Staple
{
    private String multiPoint;
    private String onePoint;

    public Staple()
    {
    }

    public void setMultiPoint(String value)
    {
        this.multiPoint = value;
    }

    public void setOnePoint(String value)
    {
        this.onePoint = value;
    }
}
