/*
 * Defines a Bean Validation constraint for device id values. It passes only when ExtDeviceAPI
 * reports integrated scanning enabled for that device.
 */
package com.papercut.device.web.scan;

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
 * A device id parameter of a device that has integrated scanning enabled.
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = IntegratedScanningEnabled.Validator.class)
public @interface IntegratedScanningEnabled {

    // The braces make the validator look the text up as a message key instead of showing it
    // literally.
    String message() default "{device.web.validation.integrated-scanning.disabled}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<IntegratedScanningEnabled, Long> {

        private final ExtDeviceAPI extDeviceAPI;

        /**
         * This class has no no-argument constructor, so it needs a validator factory that injects
         * Spring beans.
         */
        @Autowired
        public Validator(final ExtDeviceAPI extDeviceAPI) {
            this.extDeviceAPI = extDeviceAPI;
        }

        @Override
        public boolean isValid(final Long deviceId, final ConstraintValidatorContext context) {
            // A null id counts as valid, which leaves null checks to a separate constraint.
            return deviceId == null || extDeviceAPI.isIntegratedScanningEnabled(deviceId);
        }
    }
}
