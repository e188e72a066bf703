// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.event;

import jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet;

public class ScanJobAttributeEvent {
    private final ScanJobAttributeSet attributes;

    public ScanJobAttributeEvent(ScanJobAttributeSet attributes) { this.attributes = attributes; }

    public ScanJobAttributeSet getAttributes() { return attributes; }
}
