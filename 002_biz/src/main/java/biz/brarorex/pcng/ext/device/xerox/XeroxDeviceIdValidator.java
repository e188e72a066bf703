/*
 * Bean Validation checker for the XeroxDeviceId constraint on a Long device ID, built with an
 * injected ExtDeviceAPI. A null ID passes, leaving null checks to other constraints. Otherwise the
 * device's registered type must equal one of the two EIP2 type strings. A device with no
 * registered type yields an empty Optional and fails.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.Optional;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class XeroxDeviceIdValidator implements ConstraintValidator<XeroxDeviceId, Long> {
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public XeroxDeviceIdValidator(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public void initialize(XeroxDeviceId constraintAnnotation) {
        //not used
    }

    @Override
    public boolean isValid(Long deviceId, ConstraintValidatorContext constraintValidatorContext) {
        if (deviceId == null) {
            return true; // Short circuit for null
        }
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
                .map(ExtDeviceType::getType)
                .map(type -> ("EXT_XEROX_EIP2".equals(type)) || "EXT_XEROX_EIP2_PO".equals(type))
                .orElse(false);
    }
}
