// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type AllowedValueList, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class AllowedValueList
{
    private java.util.List<String> allowed = new java.util.ArrayList<>();

    public AllowedValueList()
    {
    }

    public java.util.List<String> getAllowed()
    {
        return allowed;
    }
}
