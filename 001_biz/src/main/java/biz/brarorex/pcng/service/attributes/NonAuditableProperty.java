package biz.brarorex.pcng.service.attributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

// =====
/// Annotation that indicates that the given object property should NOT be included
/// in an auditing
/// =====
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NonAuditableProperty {

    String propertyName();

    class NonAuditablePropertyHelper {

        /**
         * Collects names from the public methods of the class and of every superclass up to
         * Object.
         */
        public static Set<String> getNonAuditableProperties(Class<?> clazz) {
            // First, get a list of all the parent types that affects the complete object

            Set<Class<?>> classes = getSuperTypeClasses(clazz);

            // Now, we need to get all the non-auditable properties for all classes

            return classes.stream().flatMap(NonAuditablePropertyHelper::getNonAuditablePropertiesOfClass)
                    .collect(Collectors.toSet());
        }

        private static Set<Class<?>> getSuperTypeClasses(Class<?> clazz) {
            Set<Class<?>> classes = new HashSet<>();

            // Walk the superclass chain of the object type
            addSuperTypeToClasses(clazz, classes);

            return classes;
        }

        /**
         * Recursion ends when getSuperclass returns null, which happens at Object, for interfaces
         * and for primitives. The set keeps each class once.
         */
        private static void addSuperTypeToClasses(Class<?> clazz, Set<Class<?>> classes) {

            classes.add(clazz);

            Class<?> superClass = clazz.getSuperclass();

            if (superClass != null) {
                addSuperTypeToClasses(superClass, classes);
            }
        }

        /**
         * getMethods covers public methods only, inherited ones included. An annotated non-public
         * method is ignored.
         */
        private static Stream<String> getNonAuditablePropertiesOfClass(final Class<?> clazz) {
            return Arrays.stream(clazz.getMethods()).flatMap(
                    method -> StreamSupport.stream(getNonAuditableProperty(method).spliterator(), false));
        }

        /**
         * Yields no name for an unannotated method, otherwise exactly one.
         */
        private static Iterable<? extends String> getNonAuditableProperty(final Method method) {
            if (!method.isAnnotationPresent(NonAuditableProperty.class)) {
                return Collections.emptyList();
            }
            return Collections.singletonList(method.getAnnotation(NonAuditableProperty.class).propertyName());
        }
    }

}
