// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type RetrieveImageRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class RetrieveImageRequestType
{
    private IntOneExtType jobId;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentDescriptionType documentDescription;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType jobToken;

    public RetrieveImageRequestType()
    {
    }

    public void setDocumentDescription(com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentDescriptionType value)
    {
        this.documentDescription = value;
    }

    public void setJobToken(com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType value)
    {
        this.jobToken = value;
    }

    public void setJobId(IntOneExtType value)
    {
        this.jobId = value;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType getJobId()
    {
        return jobId;
    }
}
