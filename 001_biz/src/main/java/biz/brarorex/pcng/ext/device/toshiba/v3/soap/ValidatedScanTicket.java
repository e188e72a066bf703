/*
 * Bean Validation constraint that checks a scan ticket with ScanTicketValidator; because it is
 * meta-annotated with @NotNull, it also rejects null values.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.constraints.NotNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@NotNull
@Constraint(validatedBy = ScanTicketValidator.class)
public @interface ValidatedScanTicket {

  // The braces make the message a key resolved from the validation message bundle.
  String message() default "{device.web.validation.scan-ticket.settings}";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
