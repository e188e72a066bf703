// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 list of the device's web services (the
// mfpWebServices element of Hello), which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class MFPWEBSERVICESTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.MFPWEBSERVICETYPE> webService;

    public MFPWEBSERVICESTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.MFPWEBSERVICETYPE> getWebService()
    {
        if (webService == null) {
            webService = new java.util.ArrayList<>();
        }
        return webService;
    }
}
