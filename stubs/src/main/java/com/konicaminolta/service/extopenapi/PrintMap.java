// Stand-in for the vendor's com.konicaminolta.service.extopenapi type PrintMap, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class PrintMap
{
    private com.konicaminolta.service.extopenapi.DocumentAccountList documentAccountList;
    private com.konicaminolta.service.extopenapi.FinishUpAccount finishUpAccount;

    public PrintMap()
    {
    }

    public void setDocumentAccountList(com.konicaminolta.service.extopenapi.DocumentAccountList value)
    {
        this.documentAccountList = value;
    }

    public void setFinishUpAccount(com.konicaminolta.service.extopenapi.FinishUpAccount value)
    {
        this.finishUpAccount = value;
    }
}
