/*
 * Declares a single operation that processes a chargeable event and returns its response.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.ChargeableEvent;
import biz.brarorex.pcng.domain.event.ChargeableEventResponse;

public interface ChargeableEventManager
{

    public ChargeableEventResponse processEvent(ChargeableEvent chargeableEvent);

}
