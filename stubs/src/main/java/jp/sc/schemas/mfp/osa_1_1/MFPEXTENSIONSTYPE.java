// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type MFPEXTENSIONSTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class MFPEXTENSIONSTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.AUTHEXTENSIONTYPE> authExtension = new java.util.ArrayList<>();

    public MFPEXTENSIONSTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.AUTHEXTENSIONTYPE> getAuthExtension()
    {
        return authExtension;
    }
}
