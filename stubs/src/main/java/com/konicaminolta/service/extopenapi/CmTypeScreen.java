// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeScreen, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Keeps screen values from its setters in private fields with no checks. There are no getters, so
 * nothing set here is read back.
 */
public class CmTypeScreen
{
    private com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication authentication;
    private com.konicaminolta.service.extopenapi.TypeScreenFileList fileList;
    private String iD;
    private com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList linkButtonList;
    private String message;
    private short type;

    public CmTypeScreen()
    {
    }

    public void setAuthentication(com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication value)
    {
        this.authentication = value;
    }

    public void setFileList(com.konicaminolta.service.extopenapi.TypeScreenFileList value)
    {
        this.fileList = value;
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setLinkButtonList(com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList value)
    {
        this.linkButtonList = value;
    }

    public void setMessage(String value)
    {
        this.message = value;
    }

    public void setType(short value)
    {
        this.type = value;
    }
}
