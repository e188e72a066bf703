// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetUserInfoResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetUserInfoResponse
{
    private Object generic;
    private jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE userInfo;

    public GetUserInfoResponse()
    {
    }

    public void setGeneric(Object value)
    {
        this.generic = value;
    }

    public jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE getUserInfo()
    {
        return userInfo;
    }

    public void setUserInfo(jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE value)
    {
        this.userInfo = value;
    }
}
