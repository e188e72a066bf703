// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ErrorList, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ErrorList
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.ERRORTYPE> error = new java.util.ArrayList<>();

    public ErrorList()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.ERRORTYPE> getError()
    {
        return error;
    }
}
