// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintedSheet, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

/**
 * One printed sheet's impressions, media size ID and plex; with no setters, each getter gives null
 * unless its field is filled otherwise.
 */
public class PrintedSheet
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Impression backImpression;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Impression frontImpression;
    private java.lang.String mediaSizeID;
    private com.hpjedi.schemas.imaging.con.dictionaries._1.Plex plex;

    public PrintedSheet()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Impression getBackImpression()
    {
        return backImpression;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Impression getFrontImpression()
    {
        return frontImpression;
    }

    public java.lang.String getMediaSizeID()
    {
        return mediaSizeID;
    }

    public com.hpjedi.schemas.imaging.con.dictionaries._1.Plex getPlex()
    {
        return plex;
    }
}
