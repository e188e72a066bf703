/*
 * Holds named report parameters in a string-keyed map. Typed setters box primitives on the way in,
 * and typed getters cast the stored value back on the way out. Subclasses only add name constants;
 * all storage and lookup happen here. getMap and setMap expose or replace the backing map itself,
 * so whoever holds that map shares state with this object.
 */
package biz.brarorex.pcng.reports;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses of should simply create String constants for param names to ensure typing-consistency. e.g.<br>
 * 
 * public class MyParams extends Params<br>
 * {<br>
 *   public static final String START_DATE = "STARTDATE";<br>
 *   public static final String END_DATE   = "ENDDATE";<br>
 * }<br>
 *
 */
public abstract class Params
{
    /**
     * A HashMap, so setParam accepts a null name and null values, and setting a name again
     * overwrites the earlier value.
     */
    private Map<String, Object> _map = new HashMap<String, Object>();

    public Params()
    {
    }

    /**
     * Pairs keys[i] with values[i]. Values may be null but keys may not. A repeated key keeps the
     * last value, e.g. keys {A, A} with values {1, 2} leaves A mapped to 2.
     */
    public Params(final String[] keys, final Object[] values)
    {
        this ();

        if ((keys == null) || (values == null))
            throw new IllegalArgumentException("keys and values cannot be null");

        if (keys.length != values.length)
            throw new IllegalArgumentException("keys and values must be the same length");

        for (int i = 0; i < keys.length; i++)
        {
            final String key = keys[i];
            if (key == null)
                throw new IllegalArgumentException("Keys cannot be null");

            _map.put(keys[i], values[i]);
        }
    }

    public void setParam(final String name, final Object value)
    {
        _map.put(name, value);
    }

    /**
     * Stored as an Integer, so read it with getInteger; getLong on the same name throws
     * ClassCastException.
     */
    public void setParam(final String name, final int value)
    {
        _map.put(name, value);
    }

    public void setParam(final String name, final long value)
    {
        _map.put(name, value);
    }

    public void setParam(final String name, final boolean value)
    {
        _map.put(name, value);
    }

    public Object getParam(final String name)
    {
        return _map.get(name);
    }

    public String getString(final String name)
    {
        return (String) getParam(name);
    }

    public Date getDate(final String name)
    {
        return (Date) getParam(name);
    }

    /**
     * Casts without converting: returns null if the name is absent and throws ClassCastException
     * if another type was stored.
     */
    public Integer getInteger(final String name)
    {
        return (Integer) getParam(name);
    }

    public Long getLong(final String name)
    {
        return (Long) getParam(name);
    }

    public Boolean getBoolean(final String name)
    {
        return (Boolean) getParam(name);
    }

    public boolean paramExists(final String name)
    {
        return _map.containsKey(name);
    }

    /**
     * Unlike paramExists, this returns false for a name that is present but mapped to null.
     */
    public boolean paramNotNull(final String name)
    {
        return getParam(name) != null;
    }

    public Map<String, Object> getMap()
    {
        return _map;
    }

    public void setMap(final Map<String, Object> map)
    {
        _map = map;
    }
}
