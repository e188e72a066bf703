// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScanTicketType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScanTicketType
{
    private DocumentParametersType documentParameters;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobDescriptionType jobDescription;

    public ScanTicketType()
    {
    }

    public DocumentParametersType getDocumentParameters()
    {
        return documentParameters;
    }

    public void setJobDescription(com.microsoft.schemas.windows._2006._08.wdp.scan.JobDescriptionType value)
    {
        this.jobDescription = value;
    }

    public void setDocumentParameters(DocumentParametersType value)
    {
        this.documentParameters = value;
    }
}
