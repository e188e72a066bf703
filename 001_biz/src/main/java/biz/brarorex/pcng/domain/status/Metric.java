/*
 * Declares a runtime annotation for types that bundles Jackson settings, so annotated types
 * serialise fields of any visibility and leave out null values.
 */
package biz.brarorex.pcng.domain.status;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * It can be placed only on types.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

//Make sure we are serialising everything.
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(value = JsonInclude.Include.NON_NULL)

//Bundles the Jackson annotations above
@JacksonAnnotationsInside
public @interface Metric {
}
