// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Agents, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class Agents
{
    private java.util.List<com.hpjedi.schemas.imaging.con.supplies._2010._01._25.Agent> agent = new java.util.ArrayList<>();

    public Agents()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.con.supplies._2010._01._25.Agent> getAgent()
    {
        return agent;
    }
}
