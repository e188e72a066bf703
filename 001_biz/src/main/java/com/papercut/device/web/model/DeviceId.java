/*
 * Bean-validation constraint for device-id parameters; its validator asks the device API whether
 * the id belongs to an enabled device.
 */
package com.papercut.device.web.model;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A request parameter holding the id of an existing, enabled device.
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeviceId.Validator.class)
public @interface DeviceId {

    String message() default "{device.web.validation.device-id.does-not-exist}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<DeviceId, Long> {

        private final ExtDeviceAPI extDeviceAPI;

        @Autowired
        public Validator(final ExtDeviceAPI extDeviceAPI) {
            this.extDeviceAPI = extDeviceAPI;
        }

        @Override
        public boolean isValid(final Long deviceId, final ConstraintValidatorContext context) {
            // Null counts as valid, as is usual in bean validation, leaving absence to other
            // checks such as a required parameter.
            if (deviceId == null) {
                return true;
            }
            try {
                // An id the API rejects by throwing counts the same as a disabled device, so
                // validation fails instead of the exception escaping.
                return extDeviceAPI.isDeviceEnabled(deviceId);
            } catch (RuntimeException e) {
                // an unknown device id
                return false;
            }
        }
    }
}
