// Stand-in for the device platform's net.xoaframework.types.support.ValueMap, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types.support;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from value tags to values; get returns the value in the tag's type.
 */
public class ValueMap {
    private final Map<Object, Object> entries = new LinkedHashMap<Object, Object>();

    @SuppressWarnings("unchecked")
    public <V> V get(Object tag) {
        return (V) entries.get(tag);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<Map.Entry<ValueTag<?, ?>, Object>> allEntries() {
        return (Set) entries.entrySet();
    }
}
