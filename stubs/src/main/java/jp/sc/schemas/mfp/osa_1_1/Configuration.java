// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Configuration, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Configuration
{
    private jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE software;

    public Configuration()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE getSoftware()
    {
        return software;
    }
}
