// Stand-in for the vendor's com.konicaminolta.service.extopenapi type JobDelete, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class JobDelete
{
    private short deleteTime;
    private short deleteType;

    public JobDelete()
    {
    }

    public void setDeleteTime(short value)
    {
        this.deleteTime = value;
    }

    public void setDeleteType(short value)
    {
        this.deleteType = value;
    }
}
