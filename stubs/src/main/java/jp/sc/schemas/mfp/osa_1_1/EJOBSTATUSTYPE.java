// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EJOBSTATUSTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EJOBSTATUSTYPE
{
    READY,
    SCANNED,
    STARTED,
    CANCELED,
    FINISHED,
    SUSPENDED,
    ERROR;

    public String value()
    {
        return name();
    }

    public static EJOBSTATUSTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
