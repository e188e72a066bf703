// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

/**
 * Holds a print job's agents, settings, summary and printed sheets; with no setters, each getter
 * returns null until its field is filled otherwise.
 */
public class PrintInfo
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Agents agents;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintSettings printSettings;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintSummary printSummary;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintedSheets printedSheets;

    public PrintInfo()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Agents getAgents()
    {
        return agents;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintSettings getPrintSettings()
    {
        return printSettings;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintSummary getPrintSummary()
    {
        return printSummary;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintedSheets getPrintedSheets()
    {
        return printedSheets;
    }
}
