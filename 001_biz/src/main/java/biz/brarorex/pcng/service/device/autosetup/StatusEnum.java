package biz.brarorex.pcng.service.device.autosetup;

/**
 * Stage of a device auto-setup task, carried by {@link Status}. Site servers send it to the primary
 * server by name.
 */
public enum StatusEnum {
    UNKNOWN,
    INITIALIZING,
    SUCCESS,
    ERROR
}
