// Stand-in for the device platform's net.xoaframework.types.support.ValueTag, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types.support;

public class ValueTag<K, V> {
}
