// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintedSheet, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class PrintedSheet
{
    private Object backImpression;
    private Object frontImpression;
    private java.lang.String mediaSizeID;
    private Object plex;

    public PrintedSheet()
    {
    }

    public Object getBackImpression()
    {
        return backImpression;
    }

    public Object getFrontImpression()
    {
        return frontImpression;
    }

    public java.lang.String getMediaSizeID()
    {
        return mediaSizeID;
    }

    public Object getPlex()
    {
        return plex;
    }
}
