// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ArrayOfPROPERTYTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ArrayOfPROPERTYTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE> property = new java.util.ArrayList<>();

    public ArrayOfPROPERTYTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE> getProperty()
    {
        return property;
    }
}
