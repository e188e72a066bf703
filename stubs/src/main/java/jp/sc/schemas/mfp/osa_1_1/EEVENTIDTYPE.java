// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EEVENTIDTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EEVENTIDTYPE
{
    ON_JOB_STARTED,
    ON_JOB_COMPLETED,
    ON_USER_LOGOUT,
    ON_SYSTEM_ERROR;

    public String value()
    {
        return name();
    }

    public static EEVENTIDTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
