// Stand-in for the device platform's net.xoaframework.types.support.StructuredDataType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types.support;

import java.lang.reflect.Field;

public class StructuredDataType {
    /**
     * The public fields of a structured type, in declaration order.
     */
    public static Field[] getInterestingFields(Class<?> type) {
        return type.getFields();
    }
}
