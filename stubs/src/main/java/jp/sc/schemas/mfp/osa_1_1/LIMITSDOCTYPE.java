// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type LIMITSDOCTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class LIMITSDOCTYPE implements java.io.Serializable
{
    private String actionForSuspendedJob;
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.LIMITSTYPE> limits = new java.util.ArrayList<>();

    public LIMITSDOCTYPE()
    {
    }

    public String getActionForSuspendedJob()
    {
        return actionForSuspendedJob;
    }

    public void setActionForSuspendedJob(String value)
    {
        this.actionForSuspendedJob = value;
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.LIMITSTYPE> getLimits()
    {
        return limits;
    }
}
