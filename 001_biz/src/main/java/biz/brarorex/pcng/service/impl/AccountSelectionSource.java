/*
 * Defines two constants, USER_CLIENT and RELEASE_STATION, with no fields or behavior.
 */
package biz.brarorex.pcng.service.impl;

public enum AccountSelectionSource {
    USER_CLIENT, RELEASE_STATION
}
