package com.papercut.device.web.validation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a controller (or a controller stereotype): every handler parameter carrying the
 * {@link #constraint()} annotation is also validated against the constraints declared on the
 * {@link #wrapper()} type, e.g. a device-family specific check of a device id.
 */
@Documented
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendParameterValidation {

    /**
     * The parameter constraint that is extended.
     */
    Class<? extends Annotation> constraint();

    /**
     * The type whose constraints are added.
     */
    Class<?> wrapper();

    /**
     * Whether the added validation runs in a transaction.
     */
    boolean transactional() default false;
}
