// Stand-in for the vendor's jp.co.toshibatec.e_studio.outputmanagementservice type EnergySaveSetting, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.outputmanagementservice;

public class EnergySaveSetting
{
    private Integer autoClear;

    public EnergySaveSetting()
    {
    }

    public Integer getAutoClear()
    {
        return autoClear;
    }

    public void setAutoClear(Integer value)
    {
        this.autoClear = value;
    }
}
