// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.event.ScanJobEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.event;

public class ScanJobEvent {
    public Object getScanJob() { return null; }
}
