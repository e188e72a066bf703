// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type AgentUsedPerAgentID, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class AgentUsedPerAgentID
{
    private java.lang.String agentID;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Counter counter;

    public AgentUsedPerAgentID()
    {
    }

    public java.lang.String getAgentID()
    {
        return agentID;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Counter getCounter()
    {
        return counter;
    }
}
