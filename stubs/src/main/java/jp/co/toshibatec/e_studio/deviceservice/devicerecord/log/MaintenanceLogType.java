// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type MaintenanceLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class MaintenanceLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogEntryType> maintenanceLogEntry = new java.util.ArrayList<>();

    public MaintenanceLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogEntryType> getMaintenanceLogEntry()
    {
        return maintenanceLogEntry;
    }
}
