/*
 * Empty abstract base type for replies to chargeable events.
 */
package biz.brarorex.pcng.domain.event;

public abstract class ChargeableEventResponse {

}
