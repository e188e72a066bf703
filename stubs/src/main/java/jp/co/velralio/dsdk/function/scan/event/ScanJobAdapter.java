// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.event.ScanJobAdapter, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.event;

/** Does nothing on every event; subclasses override the events they handle. */
public class ScanJobAdapter implements ScanJobListener {
    public void scanJobCanceled(ScanJobEvent event) {}

    public void scanJobCompleted(ScanJobEvent event) {}

    public void scanJobFailed(ScanJobEvent event) {}

    public void scanJobNoMoreEvents(ScanJobEvent event) {}

    public void scanJobRequiresAttention(ScanJobEvent event) {}

    public void scanJobScanEnd(ScanJobEvent event) {}

}
