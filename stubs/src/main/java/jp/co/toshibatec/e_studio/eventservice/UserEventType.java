// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type UserEventType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

/**
 * Holds one user event's fields, which JAXB fills directly through the package's field access;
 * this stub has getters only, so code cannot build one except by unmarshalling.
 */
public class UserEventType extends jp.co.toshibatec.e_studio.eventservice.EventType
{
    private jp.co.toshibatec.e_studio.common.AccessTypeNameType accessType;
    private java.lang.String cardInformation;
    private Object departmentCode;
    private jp.co.toshibatec.e_studio.eventservice.DetailType detail;
    private Object domain;
    private java.lang.String name;
    private java.lang.String userName;

    public UserEventType()
    {
    }

    public jp.co.toshibatec.e_studio.common.AccessTypeNameType getAccessType()
    {
        return accessType;
    }

    public java.lang.String getCardInformation()
    {
        return cardInformation;
    }

    public Object getDepartmentCode()
    {
        return departmentCode;
    }

    public jp.co.toshibatec.e_studio.eventservice.DetailType getDetail()
    {
        return detail;
    }

    public Object getDomain()
    {
        return domain;
    }

    public java.lang.String getName()
    {
        return name;
    }

    public java.lang.String getUserName()
    {
        return userName;
    }
}
