// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EJOBMARKTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EJOBMARKTYPE
{
    COMPLETED;

    public String value()
    {
        return name();
    }

    public static EJOBMARKTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
