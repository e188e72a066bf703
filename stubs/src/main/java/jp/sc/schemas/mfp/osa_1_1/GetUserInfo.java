// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetUserInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetUserInfo
{
    private jp.sc.schemas.mfp.osa_1_1.Arg arg;
    private java.lang.String generic;

    public GetUserInfo()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.Arg getArg()
    {
        return arg;
    }

    public java.lang.String getGeneric()
    {
        return generic;
    }
}
