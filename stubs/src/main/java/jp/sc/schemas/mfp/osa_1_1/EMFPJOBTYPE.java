// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EMFPJOBTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EMFPJOBTYPE
{
    COPY,
    SCAN,
    DOCFILING,
    PRINT;

    public String value()
    {
        return name();
    }

    public static EMFPJOBTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
