/*
 * Declares network-use events as chargeable events, adding no members of its own.
 */
package biz.brarorex.pcng.service;

public interface NetUseEventManager extends ChargeableEventManager {

}
