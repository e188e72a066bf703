/*
 * Keeps named report parameters in one mutable map. Typed setters box primitives, and typed
 * getters cast the stored object back, so a getter throws ClassCastException when the value under
 * that name has another type. A missing name and a name stored with null both read as null; only
 * paramExists tells them apart. getMap hands out the map itself and setMap swaps it, so callers
 * and this instance share one state.
 */
package biz.brarorex.pcng.reports;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class Params {
    private Map<String, Object> _map;

    public Params() {
        _map = new HashMap<>();
    }

    /**
     * Pairs keys[i] with values[i]. Null values are allowed but null keys are not. A repeated key
     * keeps the later value, so keys {"a","a"} with values {1,2} leave a=2.
     */
    public Params(final String[] keys, final Object[] values) {
        this();
        if ((keys == null) || (values == null)) {
            throw new IllegalArgumentException("keys and values cannot be null");
        }
        if (keys.length != values.length) {
            throw new IllegalArgumentException("keys and values must be the same length");
        }

        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            if (key == null) {
                throw new IllegalArgumentException("Keys cannot be null");
            }
            _map.put(keys[i], values[i]);
        }
    }

    public void setParam(final String name, @Nullable final Object value) {
        _map.put(name, value);
    }

    /**
     * An int is stored as Integer, so getInteger reads it back while getLong on the same name
     * throws ClassCastException.
     */
    public void setParam(final String name, final int value) {
        _map.put(name, value);
    }

    public void setParam(final String name, final long value) {
        _map.put(name, value);
    }

    public void setParam(final String name, final boolean value) {
        _map.put(name, value);
    }

    @Nullable
    public Object getParam(final String name) {
        return _map.get(name);
    }

    @Nullable
    public String getString(final String name) {
        return (String) getParam(name);
    }

    @Nullable
    public Date getDate(final String name) {
        return (Date) getParam(name);
    }

    @Nullable
    public Integer getInteger(final String name) {
        return (Integer) getParam(name);
    }

    @Nullable
    public Long getLong(final String name) {
        return (Long) getParam(name);
    }

    @Nullable
    public Boolean getBoolean(final String name) {
        return (Boolean) getParam(name);
    }

    /**
     * True even when the name was stored with null, unlike paramNotNull.
     */
    public boolean paramExists(final String name) {
        return _map.containsKey(name);
    }

    public boolean paramNotNull(final String name) {
        return (getParam(name) != null);
    }

    public Map<String, Object> getMap() {
        return _map;
    }

    public void setMap(final Map<String, Object> map) {
        this._map = map;
    }
}
