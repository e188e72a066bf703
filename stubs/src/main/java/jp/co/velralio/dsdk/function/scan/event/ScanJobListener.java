// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.event.ScanJobListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.event;

public interface ScanJobListener {
    void scanJobCanceled(ScanJobEvent event);

    void scanJobCompleted(ScanJobEvent event);

    void scanJobFailed(ScanJobEvent event);

    void scanJobNoMoreEvents(ScanJobEvent event);

    void scanJobRequiresAttention(ScanJobEvent event);

    void scanJobScanEnd(ScanJobEvent event);

}
