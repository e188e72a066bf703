// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetDeviceSettings, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetDeviceSettings
{
    private String generic;

    public GetDeviceSettings()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }
}
