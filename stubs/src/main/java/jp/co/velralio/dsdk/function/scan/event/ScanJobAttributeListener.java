// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.event;

public interface ScanJobAttributeListener {
    void attributeUpdate(ScanJobAttributeEvent event);
}
