package biz.brarorex.pcng.ext.device.xerox;

/**
 * Carries the Xerox-specific constraint that {@code @XeroxController} adds to every
 * {@code @DeviceId} parameter: the device web pages serve only EIP 2 devices.
 *
 * @see com.papercut.device.web.validation.ExtendParameterValidation
 */
public class XeroxDeviceIdWrapper {

    @XeroxDeviceId
    private final Long deviceId;

    public XeroxDeviceIdWrapper(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getDeviceId() {
        return deviceId;
    }
}
