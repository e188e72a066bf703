// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.supplies._2010._01._25 type Agent, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.supplies._2010._01._25;

public class Agent
{
    private java.lang.String agentID;
    private java.lang.String markerColor;

    public Agent()
    {
    }

    public java.lang.String getAgentID()
    {
        return agentID;
    }

    public java.lang.String getMarkerColor()
    {
        return markerColor;
    }
}
