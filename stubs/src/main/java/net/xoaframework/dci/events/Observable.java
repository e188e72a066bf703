// Stand-in for the device platform's net.xoaframework.dci.events.Observable, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.events;

import net.xoaframework.types.CommonFailureEx;
import net.xoaframework.types.InterfaceBase;

public interface Observable extends InterfaceBase {
    void observe(ObservationInfo client) throws CommonFailureEx;

    void stopObserving(Observer client) throws CommonFailureEx;

    void sendDiagnosticEvent(Observer client, String clientData) throws CommonFailureEx;
}
