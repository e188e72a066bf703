package biz.brarorex.pcng.util;

import java.lang.reflect.Method;
import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Provides utility methods for manipulating objects.
 */
public final class ObjectUtils {
    /**
     * Shared style behind createToStringBuilder. Booleans print as Y/N, Dates in ISO date-time
     * form, commons-lang Enums by name, and class names drop both the package and any outer-class
     * prefix.
     */
    public static final StandardToStringStyle TO_STRING_STYLE = new StandardToStringStyle() {
        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, boolean value) {
            // Hands the value to the char overload, so true prints as Y and false as N.
            appendDetail(buffer, fieldName, value ? 'Y' : 'N');
        }

        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, Object value) {
            if (value instanceof Date) {
                // ISO_DATETIME_FORMAT has no zone offset, so the text is in the JVM default time
                // zone.
                super.appendDetail(buffer, fieldName, DateFormatUtils.ISO_DATETIME_FORMAT.format((Date) value));
            } else if (value instanceof org.apache.commons.lang.enums.Enum) {
                super.appendDetail(buffer, fieldName, ((org.apache.commons.lang.enums.Enum) value).getName());
            } else {
                super.appendDetail(buffer, fieldName, value);
            }
        }

        @Override
        protected String getShortClassName(Class cls) {
            if (cls == null) {
                return "";
            }
            // Only the text after the last '.' and then after the last '$' is kept. For example,
            // a.b.Outer$Inner becomes Outer$Inner and then Inner.
            String s = cls.getName();
            int index = s.lastIndexOf('.');
            if (index >= 0) {
                s = s.substring(index + 1);
            }
            index = s.lastIndexOf('$');
            if (index >= 0) {
                s = s.substring(index + 1);
            }
            return s;
        }
    };

    static {
        // Runs after the field initialiser. Output looks like Inner[field=value] with no @hash
        // suffix.
        TO_STRING_STYLE.setUseShortClassName(true);
        TO_STRING_STYLE.setUseIdentityHashCode(false);
    }

    private ObjectUtils() {
    }

    public static ToStringBuilder createToStringBuilder(Object object) {
        return new ToStringBuilder(object, TO_STRING_STYLE);
    }

    /**
     * Invoke a method via reflection with the given arguments, return the result of the invocation.
     * Null arguments are treated as being of type Object when looking up the method.
     *
     * @param target
     *      The object on which to invoke a method
     * @param methodName
     *      The name of the method to invoke
     * @param args
     *      The arguments to pass to the method
     */
    public static Object invokeMethod(Object target, String methodName, @Nullable Object[] args) {

        if (target == null) {
            throw new IllegalArgumentException("Target object is required");
        }
        if (methodName == null) {
            throw new IllegalArgumentException("Target method is required");
        }

        if (args == null) {
            args = new Object[0];
        }

        Class targetClass = target.getClass();
        // use the argument classes as parameter types, or Object for null arguments
        Class[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // The exact lookup uses runtime classes. An Integer argument will not match an int
            // parameter or a supertype parameter, so those calls fall through to
            // findMatchingMethod.
            argTypes[i] = (args[i] != null) ? args[i].getClass() : Object.class;
        }

        Method method;
        try {
            method = targetClass.getMethod(methodName, argTypes);
        } catch (NoSuchMethodException ex) {
            // no exact match, so try to find a unique method by name and parameter count
            method = findMatchingMethod(targetClass, methodName, args);
            if (method == null) {
                throw new RuntimeException("Cannot find a matching method: " + methodName, ex);
            }
        }
        try {
            // Both lookups only see public methods, including inherited ones.
            return method.invoke(target, args);
        } catch (Exception e) {
            // report the first non-blank message found in the cause chain
            Throwable cause = e;
            String errMsg = "";
            // The search starts at e's cause, so e's own message is never used. For an
            // InvocationTargetException this is the exception the method threw. If no cause has a
            // non-blank message, errMsg stays empty.
            while (cause != null && org.apache.commons.lang.StringUtils.isBlank(errMsg)) {
                cause = cause.getCause();
                if (cause != null) {
                    errMsg = org.apache.commons.lang.StringUtils.trimToEmpty(cause.getMessage());
                }
            }
            throw new RuntimeException("Unable to run method: " + methodName + ", error: " + errMsg, e);
        }
    }

    /**
     * Check all of the class' methods if one matches the given name and has as many parameters as there are arguments.
     * If none can be found, return null; if more than one is found return null.
     *
     * @param clazz
     *      The class to search for a matching method
     * @param method
     *      The name of the method
     * @param args
     *      The arguments to pass to the method which are used to match the parameter count
     * @return A Method object or null if no method could be found uniquely based on the given parameters
     *
     */
    @Nullable
    protected static Method findMatchingMethod(Class<?> clazz, String method, Object[] args) {
        // Only names and parameter counts are compared, not types. Two public overloads with the
        // same count make the result null rather than picking one. Zero args matches only no-arg
        // methods.
        Method[] candidates = clazz.getMethods();
        int argCount = args.length;

        Method matchingMethod = null;
        int numberOfMatchingMethods = 0;
        for (Method candidate : candidates) {
            if (candidate.getName().equals(method) && candidate.getParameterTypes().length == argCount) {
                matchingMethod = candidate;
                numberOfMatchingMethods++;
            }
        }

        if (numberOfMatchingMethods == 1) {
            return matchingMethod;
        } else {
            return null;
        }

    }

}
