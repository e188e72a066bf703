package com.papercut.server.lang;

import biz.brarorex.pcng.service.attributes.AnnotationHelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * Marker for a sensitive bean field. {@link Helper} collects the annotated
 * field keys of a class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SensitiveProperty
{
  
  // The annotation's RUNTIME retention is what lets this reflective lookup see it.
  static class Helper extends AnnotationHelper
  {
    public static Set<String> getFields(Class<?> clazz)
    {
      return getFieldAnnotationKeys(clazz, SensitiveProperty.class);
    }
  }
  
}
