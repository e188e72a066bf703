/*
 * Marks a method, field, parameter or type for Bean Validation by
 * ToshibaScanSettingComboValidator; the meta-annotation @NotNull also rejects null.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.constraints.NotNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@NotNull
@Constraint(validatedBy = ToshibaScanSettingComboValidator.class)
public @interface ValidToshibaScanSettingCombo {

	// Braces make the default a message key that the validation provider resolves.
	String message() default "{device.web.validation.scan-action.settings}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
