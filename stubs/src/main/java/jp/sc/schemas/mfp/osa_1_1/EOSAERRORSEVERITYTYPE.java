// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EOSAERRORSEVERITYTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EOSAERRORSEVERITYTYPE
{
    FATAL;

    public String value()
    {
        return name();
    }

    public static EOSAERRORSEVERITYTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
