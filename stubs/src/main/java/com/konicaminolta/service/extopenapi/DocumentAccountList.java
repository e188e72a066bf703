// Stand-in for the vendor's com.konicaminolta.service.extopenapi type DocumentAccountList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class DocumentAccountList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.DocumentAccount> documentAccount = new java.util.ArrayList<>();

    public DocumentAccountList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.DocumentAccount> getDocumentAccount()
    {
        return documentAccount;
    }
}
