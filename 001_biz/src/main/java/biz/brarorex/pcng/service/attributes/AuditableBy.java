/*
 * Marks fields and methods with the property name under which they are audited and the system
 * users allowed for that auditing; by default all seven access-user constants are allowed. Helper
 * reads these marks back from a class's own declared members by reflection.
 */
package biz.brarorex.pcng.service.attributes;

import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface AuditableBy {

    SystemUserAccessEnum[] systemUsers() default {SystemUserAccessEnum.ACCOUNT_ACCESS_USER,
            SystemUserAccessEnum.API_ACCESS_USER, SystemUserAccessEnum.CLIENT_ACCESS_USER,
            SystemUserAccessEnum.DEVICE_ACCESS_USER, SystemUserAccessEnum.NET_ACCESS_USER,
            SystemUserAccessEnum.PRINT_ACCESS_USER, SystemUserAccessEnum.RELEASE_ACCESS_USER};

    String propertyName();

    class Helper extends AnnotationHelper {

        public static Set<String> getFieldNames(final Class<?> clazz) {
            // Returns the values of the class's annotated fields, not the annotations'
            // propertyName values.
            return getFieldAnnotationKeys(clazz, AuditableBy.class);
        }

        static final AnnotationExtractor<AuditableBy> ANNOTATION_EXTRACTOR = new AnnotationExtractor<>(
                AuditableBy.class);

        public static Map<String, AuditableBy> getAnnotatedByPropertyName(final Class<?> clazz) {
            // Annotations are gathered into sets, so identical annotations on two members count
            // once.
            Set<AuditableBy> auditableByMethods = getAnnotatedMethods(clazz, AuditableBy.class).stream()
                    .map(ANNOTATION_EXTRACTOR).collect(Collectors.toSet());
            Set<AuditableBy> auditableByFields = getAnnotatedFields(clazz, AuditableBy.class).stream()
                    .map(ANNOTATION_EXTRACTOR).collect(Collectors.toSet());
            Set<AuditableBy> auditableBy = Sets
                    .newHashSet(Iterables.concat(auditableByFields, auditableByMethods));
            // Guava's uniqueIndex throws IllegalArgumentException when two distinct annotations
            // share a propertyName, for example a field and a method that name the same property
            // with different systemUsers.
            Map<String, AuditableBy> map = Maps.uniqueIndex(auditableBy, AuditableBy::propertyName);
            return Maps.filterValues(map, Objects::nonNull);
        }
    }

}
