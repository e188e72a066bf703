// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14 type TopLevelButtonRecord, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14;

public class TopLevelButtonRecord
{
    private com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.BrowserTarget browserTarget;
    private com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedStrings description;
    private byte[] icon;
    private String id;
    private int requestedPosition;
    private com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedStrings title;

    public TopLevelButtonRecord()
    {
    }

    public void setBrowserTarget(com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.BrowserTarget value)
    {
        this.browserTarget = value;
    }

    public void setDescription(com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedStrings value)
    {
        this.description = value;
    }

    public void setIcon(byte[] value)
    {
        this.icon = value;
    }

    public void setId(String value)
    {
        this.id = value;
    }

    public void setRequestedPosition(int value)
    {
        this.requestedPosition = value;
    }

    public void setTitle(com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedStrings value)
    {
        this.title = value;
    }
}
