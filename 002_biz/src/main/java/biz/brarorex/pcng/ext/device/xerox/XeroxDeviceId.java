package biz.brarorex.pcng.ext.device.xerox;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A device id that belongs to a Xerox EIP 2 device (multifunction or print only).
 *
 * @see XeroxDeviceIdValidator
 * @see XeroxDeviceIdWrapper
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = XeroxDeviceIdValidator.class)
public @interface XeroxDeviceId {

    String message() default "{device.web.validation.device-id.unsupported-device}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
