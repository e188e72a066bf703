// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10 type QuotaAgentServiceSettings, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10;

/**
 * Plain holder of quota agent service settings; each setter only stores its value unchecked, and
 * with no getters the fields are read only through serialization.
 */
public class QuotaAgentServiceSettings
{
    private javax.xml.datatype.Duration connectionTimeout;
    private com.hpjedi.schemas.imaging.con.dictionaries._1.EnableDisable enableDisable;
    private String quotaAgentIdentifier;
    private String quotaAgentName;
    private javax.xml.datatype.Duration responseTimeout;
    private com.hpjedi.schemas.imaging.con.security._2009._02._11.SimpleAuthenticationSettings simpleAuthenticationSettings;
    private String uRI;

    public QuotaAgentServiceSettings()
    {
    }

    public void setConnectionTimeout(javax.xml.datatype.Duration value)
    {
        this.connectionTimeout = value;
    }

    public void setEnableDisable(com.hpjedi.schemas.imaging.con.dictionaries._1.EnableDisable value)
    {
        this.enableDisable = value;
    }

    public void setQuotaAgentIdentifier(String value)
    {
        this.quotaAgentIdentifier = value;
    }

    public void setQuotaAgentName(String value)
    {
        this.quotaAgentName = value;
    }

    public void setResponseTimeout(javax.xml.datatype.Duration value)
    {
        this.responseTimeout = value;
    }

    public void setSimpleAuthenticationSettings(com.hpjedi.schemas.imaging.con.security._2009._02._11.SimpleAuthenticationSettings value)
    {
        this.simpleAuthenticationSettings = value;
    }

    public void setURI(String value)
    {
        this.uRI = value;
    }
}
