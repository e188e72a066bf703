// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10 type QuotaAgentService, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10;

public class QuotaAgentService
{
    private com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentServiceSettings quotaAgentServiceSettings;

    public QuotaAgentService()
    {
    }

    public void setQuotaAgentServiceSettings(com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentServiceSettings value)
    {
        this.quotaAgentServiceSettings = value;
    }
}
