/*
 * Helpers that pass the NonPropagate annotation to the inherited AnnotationHelper lookups, so
 * callers supply only a class and, optionally, a key.
 */
package biz.brarorex.pcng.service.attributes;

import com.papercut.server.lang.NonPropagate;

import java.util.Set;

public class NonPropagateHelper extends AnnotationHelper {

    public static Set<String> getNonPropagateKeys(Class<?> clazz) {
        return getFieldAnnotationKeys(clazz, NonPropagate.class);
    }

    /**
     * Checks one key against that same annotation.
     */
    public static boolean isNonPropagate(Class<?> clazz, final String key) {
        return isAnnotated(clazz, key, NonPropagate.class);
    }
}
