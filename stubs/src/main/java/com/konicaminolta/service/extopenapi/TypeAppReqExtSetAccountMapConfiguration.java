// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtSetAccountMapConfiguration, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtSetAccountMapConfiguration
{
    private com.konicaminolta.service.extopenapi.ReqApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.AccountMapConfiguration configuration;
    private String currencyUnit;
    private com.konicaminolta.service.extopenapi.DocumentSizeList documentSizeList;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.ReqOperatorInfo operatorInfo;
    private short scanAccountForm;
    private short unitSize;

    public TypeAppReqExtSetAccountMapConfiguration()
    {
    }

    public void setApplicationRegistration(com.konicaminolta.service.extopenapi.ReqApplicationRegistration value)
    {
        this.applicationRegistration = value;
    }

    public void setConfiguration(com.konicaminolta.service.extopenapi.AccountMapConfiguration value)
    {
        this.configuration = value;
    }

    public void setCurrencyUnit(String value)
    {
        this.currencyUnit = value;
    }

    public void setDocumentSizeList(com.konicaminolta.service.extopenapi.DocumentSizeList value)
    {
        this.documentSizeList = value;
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }

    public void setOperatorInfo(com.konicaminolta.service.extopenapi.ReqOperatorInfo value)
    {
        this.operatorInfo = value;
    }

    public void setScanAccountForm(short value)
    {
        this.scanAccountForm = value;
    }

    public void setUnitSize(short value)
    {
        this.unitSize = value;
    }
}
