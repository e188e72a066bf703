// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeResult, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeResult
{
    private com.konicaminolta.service.extopenapi.TypeResultErrorInfo errorInfo;
    private short resultInfo;

    public CmTypeResult()
    {
    }

    public com.konicaminolta.service.extopenapi.TypeResultErrorInfo getErrorInfo()
    {
        return errorInfo;
    }

    public void setErrorInfo(com.konicaminolta.service.extopenapi.TypeResultErrorInfo value)
    {
        this.errorInfo = value;
    }

    public short getResultInfo()
    {
        return resultInfo;
    }

    public void setResultInfo(short value)
    {
        this.resultInfo = value;
    }
}
