// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type SupportedResponseTicketRevisions, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class SupportedResponseTicketRevisions
{
    private java.util.List<String> revision = new java.util.ArrayList<>();

    public SupportedResponseTicketRevisions()
    {
    }

    public java.util.List<String> getRevision()
    {
        return revision;
    }
}
