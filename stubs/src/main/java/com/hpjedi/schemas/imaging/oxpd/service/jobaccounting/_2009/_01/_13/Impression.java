// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Impression, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class Impression
{
    private java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AgentUsedPerAgentID> agentUsedPerAgentID = new java.util.ArrayList<>();

    public Impression()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AgentUsedPerAgentID> getAgentUsedPerAgentID()
    {
        return agentUsedPerAgentID;
    }
}
