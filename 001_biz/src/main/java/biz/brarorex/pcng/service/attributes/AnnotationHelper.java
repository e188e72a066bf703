/*
 * Finds the members of a class that carry a given annotation, and reads constant keys from the
 * annotated fields by reflection. getAnnotatedFields and getAnnotatedMethods filter only the
 * members the class itself declares, using HasAnnotationPredicate, so inherited members are not
 * seen. getFieldAnnotationKeys and isAnnotated then read each annotated field's value through
 * getField. The annotation helpers in AuditableBy and ObjectIdAttributes extend this class to
 * reuse these static methods.
 */
package biz.brarorex.pcng.service.attributes;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AnnotationHelper {

    /**
     * Maps a reflected member to its annotation of the configured type, or null when the member is
     * null or lacks that annotation.
     */
    static class AnnotationExtractor<T extends Annotation> implements Function<AccessibleObject, T> {

        private final Class<T> _annotationClass;

        AnnotationExtractor(final Class<T> annotationClass) {
            _annotationClass = annotationClass;
        }

        @Override
        @Nullable
        public T apply(@Nullable final AccessibleObject accessibleObject) {
            return accessibleObject == null ? null : accessibleObject.getAnnotation(_annotationClass);
        }
    }

    static class HasAnnotationPredicate implements Predicate<AccessibleObject> {

        private final Class<? extends Annotation> _annotationClass;

        HasAnnotationPredicate(final Class<? extends Annotation> annotationClass) {
            _annotationClass = annotationClass;
        }

        @Override
        public boolean test(@Nullable final AccessibleObject accessibleObject) {
            // A null member counts as not annotated instead of raising an exception.
            return accessibleObject != null && accessibleObject.isAnnotationPresent(_annotationClass);
        }
    }

    public static <T> Set<String> getFieldAnnotationKeys(Class<T> clazz,
                                                         Class<? extends Annotation> annotationClass) {
        Set<String> keys = new HashSet<String>();
        for (Field field : getAnnotatedFields(clazz, annotationClass)) {
            // Each annotated field's value becomes a key. A non-String value fails the cast with
            // ClassCastException, and equal values merge into one entry.
            keys.add((String)getField(clazz, field));
        }
        return keys;

    }

    static <T> boolean isAnnotated(Class<T> clazz, String key,
                                   Class<? extends Annotation> annotationClass) {
        // Stops at the first annotated field whose value equals key. key must not be null, since
        // equals is called on it.
        for (Field field : getAnnotatedFields(clazz, annotationClass))
            if (key.equals(getField(clazz, field)))
                return true;
        return false;
    }

    static <T> Object getField(final Class<T> clazz, final Field field) {
        try {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            // The Class object is passed as the target, which Field.get ignores for static fields,
            // so this reads static constants.
            return field.get(clazz);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, with the field named in the message.
            throw new RuntimeException("Failed to get value of field: " + field, e);
        }
    }

    static <T> Set<Method> getAnnotatedMethods(final Class<T> clazz,
                                               final Class<? extends Annotation> annotationClass) {
        return Arrays.stream(clazz.getDeclaredMethods()).filter(new HasAnnotationPredicate(annotationClass))
                .collect(Collectors.toSet());
    }

    static <T> Set<Field> getAnnotatedFields(final Class<T> clazz,
                                             final Class<? extends Annotation> annotationClass) {
        return Arrays.stream(clazz.getDeclaredFields()).filter(new HasAnnotationPredicate(annotationClass))
                .collect(Collectors.toSet());
    }
}
