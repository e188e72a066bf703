/*
 * Finds a declared method or field by name on a class or on the nearest superclass that declares
 * it, so members declared on parent classes, private ones included, can be reached by reflection.
 */
package org.jivesoftware.smack.tcp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

class ReflectionHelper {
    static Optional<Method> getMethodByName(Class<?> cl, String name) {
        Class<?> currentClass = cl;
        Method method = null;

        while (currentClass != null && method == null) {
            try {
                // getDeclaredMethod with no parameter types matches only a zero-argument method of
                // that name; on a miss the loop moves up one superclass, stopping after the top of
                // the hierarchy returns null.
                method = currentClass.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        if (method != null) {
            return Optional.of(method);
        }
        else {
            return Optional.empty();
        }
    }

    static Optional<Field> getFieldByName(Class<?> cl, String name) {
        Class<?> currentClass = cl;

        while (true) {
            try {
                // getDeclaredField never returns null, so a found field is always present; a miss
                // moves to the superclass, and the result is empty once the top is passed.
                return Optional.ofNullable(currentClass.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                return Optional.empty();
            }
        }
    }
}
