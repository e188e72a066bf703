// Stand-in for the vendor's com.xerox.webservices.scanservice._2 type GetImageFileRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.scanservice._2;

public class GetImageFileRequest
{
    private String jobID;
    private String token;

    public GetImageFileRequest()
    {
    }

    public void setJobID(String value)
    {
        this.jobID = value;
    }

    public void setToken(String value)
    {
        this.token = value;
    }
}
