// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type UserEventNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public enum UserEventNameType
{
    LOG_OUT,
    LOG_IN,
    CARD_READING;

    public String value()
    {
        return name();
    }

    public static UserEventNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
