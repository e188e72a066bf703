// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type AUTHEXTENSIONTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class AUTHEXTENSIONTYPE
{
    private java.lang.String dataType;
    private jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE metadata;

    public AUTHEXTENSIONTYPE()
    {
    }

    public java.lang.String getDataType()
    {
        return dataType;
    }

    public void setDataType(java.lang.String value)
    {
        this.dataType = value;
    }

    public void setMetadata(jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE value)
    {
        this.metadata = value;
    }
}
