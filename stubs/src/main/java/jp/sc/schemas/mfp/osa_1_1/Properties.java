// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Properties, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Properties
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE> property = new java.util.ArrayList<>();

    public Properties()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE> getProperty()
    {
        return property;
    }
}
