package biz.brarorex.pcng.ext.device.toshiba;

/**
 * Carries the Toshiba-specific constraint that {@code @ToshibaController} adds to every
 * {@code @DeviceId} parameter: the device web pages serve only devices that use them (v3 and v4).
 *
 * @see com.papercut.device.web.validation.ExtendParameterValidation
 */
public class ToshibaDeviceIdWrapper {

    @ToshibaDeviceId({ToshibaDeviceVersion.V3, ToshibaDeviceVersion.V4})
    private final Long deviceId;

    public ToshibaDeviceIdWrapper(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getDeviceId() {
        return deviceId;
    }
}
