// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type CREDENTIALSTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class CREDENTIALSTYPE implements java.io.Serializable
{
    private String accountId;
    private jp.sc.schemas.mfp.osa_1_1.OPAQUEDATATYPE metadata;

    public CREDENTIALSTYPE()
    {
    }

    public void setAccountId(String value)
    {
        this.accountId = value;
    }

    public jp.sc.schemas.mfp.osa_1_1.OPAQUEDATATYPE getMetadata()
    {
        return metadata;
    }

    public void setMetadata(jp.sc.schemas.mfp.osa_1_1.OPAQUEDATATYPE value)
    {
        this.metadata = value;
    }
}
