// Stand-in for the vendor's com.konicaminolta.service.extopenapi type DocumentAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class DocumentAccount
{
    private com.konicaminolta.service.extopenapi.ColorTypeAccount colorTypeAccount;
    private short iD;
    private com.konicaminolta.service.extopenapi.MediaInfoList mediaInfoList;

    public DocumentAccount()
    {
    }

    public void setColorTypeAccount(com.konicaminolta.service.extopenapi.ColorTypeAccount value)
    {
        this.colorTypeAccount = value;
    }

    public void setID(short value)
    {
        this.iD = value;
    }

    public void setMediaInfoList(com.konicaminolta.service.extopenapi.MediaInfoList value)
    {
        this.mediaInfoList = value;
    }
}
