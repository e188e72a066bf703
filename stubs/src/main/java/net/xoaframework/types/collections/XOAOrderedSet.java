// Stand-in for the device platform's net.xoaframework.types.collections.XOAOrderedSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types.collections;

public class XOAOrderedSet<E> extends java.util.LinkedHashSet<E> {
}
