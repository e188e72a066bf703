// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type MaintenanceLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class MaintenanceLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogEntryType
{

    public MaintenanceLogEntryType()
    {
    }
}
