// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Extensions, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Extensions
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.AUTHEXTENSIONTYPE> authExtension = new java.util.ArrayList<>();

    public Extensions()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.AUTHEXTENSIONTYPE> getAuthExtension()
    {
        return authExtension;
    }
}
