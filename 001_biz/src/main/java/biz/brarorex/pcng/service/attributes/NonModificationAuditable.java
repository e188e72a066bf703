package biz.brarorex.pcng.service.attributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should be used on a domain object to indicate that attributes
 * of the domain object that refer to methods should not be audited.
 *
 * For an attribute to be ignored, it must be specified on the domain object and use
 * the {@link NonAuditableProperty} as a marker on the attribute method itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NonModificationAuditable {

    // There is no default, so every use must list its fields. RUNTIME retention keeps the list
    // readable through reflection.
    String[] fields();
}
