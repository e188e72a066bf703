// Stand-in for the device platform's net.xoaframework.types.support.StructuredDataType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types.support;

public class StructuredDataType {
    public static Object getInterestingFields(java.lang.Class p0) { return null; }
}
