// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type MDSUserInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

/**
 * Plain holder for user fields; setters store values as given, and only name, permission list and
 * preference can be read back.
 */
public class MDSUserInfoType
{
    private String eMailId;
    private String name;
    private jp.co.toshibatec.e_studio.common.StringListType permissionList;
    private jp.co.toshibatec.e_studio.common.PreferenceType preference;
    private String privateHomeDirectory;
    private jp.co.toshibatec.e_studio.common.QuotaCategoryType quota;

    public MDSUserInfoType()
    {
    }

    public void setEMailId(String value)
    {
        this.eMailId = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public jp.co.toshibatec.e_studio.common.StringListType getPermissionList()
    {
        return permissionList;
    }

    public void setPermissionList(jp.co.toshibatec.e_studio.common.StringListType value)
    {
        this.permissionList = value;
    }

    public jp.co.toshibatec.e_studio.common.PreferenceType getPreference()
    {
        return preference;
    }

    public void setPreference(jp.co.toshibatec.e_studio.common.PreferenceType value)
    {
        this.preference = value;
    }

    public void setPrivateHomeDirectory(String value)
    {
        this.privateHomeDirectory = value;
    }

    public void setQuota(jp.co.toshibatec.e_studio.common.QuotaCategoryType value)
    {
        this.quota = value;
    }

    public String getName()
    {
        return name;
    }
}
