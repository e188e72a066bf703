// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type QuotaManagementSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class QuotaManagementSettingType
{
    private jp.co.toshibatec.e_studio.common.JobQuotaType localQuota;

    public QuotaManagementSettingType()
    {
    }

    public void setLocalQuota(jp.co.toshibatec.e_studio.common.JobQuotaType value)
    {
        this.localQuota = value;
    }
}
