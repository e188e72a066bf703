// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type CreateScanJobResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * Holds a created scan job's final document parameters, job id and job token in plain fields, each
 * with a getter and a setter.
 */
public class CreateScanJobResponseType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFinalParameters documentFinalParameters;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobId jobId;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobToken jobToken;

    public CreateScanJobResponseType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFinalParameters getDocumentFinalParameters()
    {
        return documentFinalParameters;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobId getJobId()
    {
        return jobId;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobToken getJobToken()
    {
        return jobToken;
    }

    public void setJobId(com.microsoft.schemas.windows._2006._08.wdp.scan.JobId value)
    {
        this.jobId = value;
    }

    public void setJobToken(com.microsoft.schemas.windows._2006._08.wdp.scan.JobToken value)
    {
        this.jobToken = value;
    }

    public void setDocumentFinalParameters(com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFinalParameters value)
    {
        this.documentFinalParameters = value;
    }
}
