// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14 type BrowserTarget, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14;

public class BrowserTarget
{
    private String initialPostQueryFormatString;
    private com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.WebResource webApplication;

    public BrowserTarget()
    {
    }

    public void setInitialPostQueryFormatString(String value)
    {
        this.initialPostQueryFormatString = value;
    }

    public void setWebApplication(com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.WebResource value)
    {
        this.webApplication = value;
    }
}
