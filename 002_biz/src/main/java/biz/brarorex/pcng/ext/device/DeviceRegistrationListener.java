/*
 * Callback through which code receives the printer registration events that the notifier forwards.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.service.Events;

import org.jetbrains.annotations.NotNull;

public interface DeviceRegistrationListener {
  void handleDeviceRegistrationEvent(@NotNull final Events.PrinterRegistration registrationEvent);
}
