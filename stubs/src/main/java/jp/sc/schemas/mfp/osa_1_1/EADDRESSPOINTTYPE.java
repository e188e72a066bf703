// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EADDRESSPOINTTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EADDRESSPOINTTYPE
{
    SOAP;

    public String value()
    {
        return name();
    }

    public static EADDRESSPOINTTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
