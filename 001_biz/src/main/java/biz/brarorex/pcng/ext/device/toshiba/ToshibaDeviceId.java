package biz.brarorex.pcng.ext.device.toshiba;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A device id that belongs to a Toshiba device of one of the listed versions.
 *
 * @see ToshibaDeviceIdValidator
 * @see ToshibaDeviceIdWrapper
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ToshibaDeviceIdValidator.class)
public @interface ToshibaDeviceId {

    String message() default "{device.web.validation.device-id.unsupported-device}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * The device versions that are accepted.
     */
    ToshibaDeviceVersion[] value();
}
