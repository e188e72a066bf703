/*
 * Relays Spring-published printer registration events to listeners added at runtime, forwarding
 * only events whose printer is an external device. Listeners are kept in a synchronized set, so
 * adding the same listener twice, or removing an absent one, returns false.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.service.Events;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DeviceRegistrationNotifier {
  private final Set<DeviceRegistrationListener> listeners = Collections.synchronizedSet(new HashSet<>());

  @EventListener
  public void handleDeviceRegistration(Events.PrinterRegistration registration) {
    if (registration.printer.isExternalDevice()) {
      // Iterating a synchronized set needs a lock on the set itself; holding it also blocks add
      // and remove until every listener has returned.
      synchronized (listeners){
        listeners.forEach(ndl -> ndl.handleDeviceRegistrationEvent(registration));
      }
    }
  }

  public boolean addListener(DeviceRegistrationListener listener){
    return listeners.add(listener);
  }

  public boolean removeListener(DeviceRegistrationListener listener){
    return listeners.remove(listener);
  }
}
