/*
 * Kept at runtime so reflection can read the name and Domain subclass; with no @Target, it may
 * mark any declaration.
 */
package biz.brarorex.pcng.service.attributes;

import biz.brarorex.pcng.domain.Domain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectIdAttribute {

    String name();

    Class<? extends Domain> objectClass();

}
