// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type CopyLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * No code here assigns these fields, and getId and getWorkflowId read this class's own fields, not
 * the same-named ones of its superclasses.
 */
public class CopyLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogEntryType
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.DuplexMode duplexMode;
    private int id;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PaperSize paperSize;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintCountList printCountList;
    private int printedPages;
    private int sets;
    private String workflowId;

    public CopyLogEntryType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.DuplexMode getDuplexMode()
    {
        return duplexMode;
    }

    public int getId()
    {
        return id;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PaperSize getPaperSize()
    {
        return paperSize;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintCountList getPrintCountList()
    {
        return printCountList;
    }

    public int getPrintedPages()
    {
        return printedPages;
    }

    public int getSets()
    {
        return sets;
    }

    public String getWorkflowId()
    {
        return workflowId;
    }
}
