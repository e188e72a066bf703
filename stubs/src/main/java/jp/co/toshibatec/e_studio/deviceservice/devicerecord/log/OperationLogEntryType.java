// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type OperationLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class OperationLogEntryType
{
    private int id;
    private javax.xml.datatype.XMLGregorianCalendar registeredTime;

    public OperationLogEntryType()
    {
    }

    public int getId()
    {
        return id;
    }

    public javax.xml.datatype.XMLGregorianCalendar getRegisteredTime()
    {
        return registeredTime;
    }
}
