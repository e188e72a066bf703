// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Fold, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Fold
{
    private String booklet;
    private String other;

    public Fold()
    {
    }

    public void setBooklet(String value)
    {
        this.booklet = value;
    }

    public void setOther(String value)
    {
        this.other = value;
    }
}
