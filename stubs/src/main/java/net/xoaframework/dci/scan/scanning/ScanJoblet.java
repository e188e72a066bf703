// Stand-in for the device platform's net.xoaframework.dci.scan.scanning.ScanJoblet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.scan.scanning;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.types.ComponentDef;
import net.xoaframework.types.ObjectIdentity;

public class ScanJoblet implements Observable {
    private final ObjectIdentity identity = ObjectIdentity.createNewObjectIdentity();

    public void observe(ObservationInfo client) {
    }

    public void stopObserving(Observer client) {
    }

    public void sendDiagnosticEvent(Observer client, String clientData) {
    }

    public ObjectIdentity identity() {
        return identity;
    }

    public ComponentDef implementation() {
        return null;
    }

    public String debugDesc() {
        return toString();
    }
}
