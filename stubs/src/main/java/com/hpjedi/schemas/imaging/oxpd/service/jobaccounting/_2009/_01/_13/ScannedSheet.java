// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type ScannedSheet, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class ScannedSheet
{
    private com.hpjedi.schemas.imaging.con.dictionaries._1.Plex plex;

    public ScannedSheet()
    {
    }

    public com.hpjedi.schemas.imaging.con.dictionaries._1.Plex getPlex()
    {
        return plex;
    }
}
