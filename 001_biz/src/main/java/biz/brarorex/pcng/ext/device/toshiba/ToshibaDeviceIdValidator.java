/*
 * Bean Validation check for Long device IDs annotated with ToshibaDeviceId. It accepts null, and
 * otherwise accepts an ID only when the device manager reports a version listed in the annotation.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ToshibaDeviceIdValidator implements ConstraintValidator<ToshibaDeviceId, Long> {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaDeviceIdValidator.class);

    private final ToshibaDeviceManager manager;
    private List<ToshibaDeviceVersion> allowedVersions;

    @Autowired
    public ToshibaDeviceIdValidator(final ToshibaDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void initialize(final ToshibaDeviceId constraintAnnotation) {
        // Must run before isValid, as the validation framework arranges; allowedVersions stays
        // null until then.
        allowedVersions = Arrays.asList(constraintAnnotation.value());
    }

    @Override
    public boolean isValid(final Long value, final ConstraintValidatorContext context) {
        // Null passes, which leaves presence checks to other constraints; an ID whose device
        // version is missing from the annotation's list makes this return false.
        return value == null || allowedVersions.contains(manager.getDeviceVersion(value));
    }

}
