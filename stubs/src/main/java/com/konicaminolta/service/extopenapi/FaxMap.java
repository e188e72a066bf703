// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaxMap, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaxMap
{
    private String communicationAccount;
    private String connectAccount;
    private com.konicaminolta.service.extopenapi.FaxDocumentAccountList faxDocumentAccountList;

    public FaxMap()
    {
    }

    public void setCommunicationAccount(String value)
    {
        this.communicationAccount = value;
    }

    public void setConnectAccount(String value)
    {
        this.connectAccount = value;
    }

    public void setFaxDocumentAccountList(com.konicaminolta.service.extopenapi.FaxDocumentAccountList value)
    {
        this.faxDocumentAccountList = value;
    }
}
