// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type UserAuthenticationSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

/**
 * Holds user authentication options, and all but the role field can only be written. Role access
 * has only a getter, so it is null unless XML binding fills it.
 */
public class UserAuthenticationSettingType
{
    private boolean enableGuestUser;
    private String jobListFilter;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.PrintJobProcessingForUserType printJob;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.RoleAuthenticationSettingType roleBasedAccess;

    public UserAuthenticationSettingType()
    {
    }

    public void setEnableGuestUser(boolean value)
    {
        this.enableGuestUser = value;
    }

    public void setJobListFilter(String value)
    {
        this.jobListFilter = value;
    }

    public void setPrintJob(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.PrintJobProcessingForUserType value)
    {
        this.printJob = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.RoleAuthenticationSettingType getRoleBasedAccess()
    {
        return roleBasedAccess;
    }
}
