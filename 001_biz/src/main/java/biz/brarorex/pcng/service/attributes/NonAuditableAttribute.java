package biz.brarorex.pcng.service.attributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Use this annotation to mark an attribute as non-auditable.
 * Make sure the field is a 'final static string'.
 * If the field is a prefix of a collection of non-auditable attributes, please use isArray = true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NonAuditableAttribute {

    /**
     * If the attribute is a prefix of a collection of non-auditable attributes, set isArray true.
     */
    boolean isArray() default false;

    class NonAuditableAttributeHelper extends AnnotationHelper {

        static Set<Field> getNonAuditableAttributeFields(Class<?> clazz) {
            return getAnnotatedFields(clazz, NonAuditableAttribute.class);
        }

        /**
         * attributeName must be non-null. Field values must be Strings, and another type throws
         * ClassCastException.
         */
        public static boolean isNonAuditableAttribute(Class<?> clazz, final String attributeName) {
            for (Field field : getNonAuditableAttributeFields(clazz)) {
                Object fieldVal = getField(clazz, field);
                // Every field is checked for an exact match first, whatever its isArray setting.
                if (attributeName.equals(fieldVal)) {
                    return true;
                }
                // With isArray set, a field value "foo." also matches "foo.1" and "foo.bar".
                if (field.getAnnotation(NonAuditableAttribute.class).isArray()) {
                    if (StringUtils.startsWith(attributeName, (String) fieldVal)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
