// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqApplicationRegistration, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Setters store values, but only function version, name and number can be read back, since ID and
 * node have no getters.
 */
public class ReqApplicationRegistration
{
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private String iD;
    private String name;
    private short no;
    private String node;

    public ReqApplicationRegistration()
    {
    }

    public com.konicaminolta.service.extopenapi.CmTypeFunctionVersion getFunctionVersion()
    {
        return functionVersion;
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public short getNo()
    {
        return no;
    }

    public void setNo(short value)
    {
        this.no = value;
    }

    public void setNode(String value)
    {
        this.node = value;
    }
}
