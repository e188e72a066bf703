// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Resources, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Resources
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.RESOURCEACCESSPOINTTYPE> deliveryInfo = new java.util.ArrayList<>();
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.RESOURCEPAPERTYPE> paperOut = new java.util.ArrayList<>();

    public Resources()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.RESOURCEACCESSPOINTTYPE> getDeliveryInfo()
    {
        return deliveryInfo;
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.RESOURCEPAPERTYPE> getPaperOut()
    {
        return paperOut;
    }
}
