// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type UserInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class UserInfo implements java.io.Serializable
{
    private String accountId;
    private jp.sc.schemas.mfp.osa_1_1.Metadata metadata;

    public UserInfo()
    {
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String value)
    {
        this.accountId = value;
    }

    public jp.sc.schemas.mfp.osa_1_1.Metadata getMetadata()
    {
        return metadata;
    }
}
