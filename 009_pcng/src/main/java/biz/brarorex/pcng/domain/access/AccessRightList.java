/*
 * Keeps a set of access rights and answers membership checks against it. The set is filled from
 * single values, arrays, lists, other lists or a comma-separated string. Duplicates collapse
 * because storage is a set.
 */
package biz.brarorex.pcng.domain.access;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessRightList
{
    /**
     * Wrapped with Collections.synchronizedSet so that single add, remove and contains calls are
     * synchronized; protected, so subclasses reach it directly.
     */
    protected Set<AccessRight> _rights =
            Collections.synchronizedSet(new HashSet<AccessRight>(AccessRight.values().length));
    
    public AccessRightList()
    {
        super();
    }
    
    public AccessRightList(AccessRight ... rights)
    {
        this();
        add(rights);
    }
    
    /**
     * A single argument binds to this constructor rather than the varargs one; both end up in add,
     * which ignores null.
     */
    public AccessRightList(AccessRight right)
    {
        this();
        add(right);
    }

    public void add(AccessRight right)
    {
        if (right == null)
        {
            return;
        }
        
        _rights.add(right);
    }
    
    public void add(AccessRight[] rights)
    {
        if (rights == null || rights.length == 0)
        {
            return;
        }
        
        for (int i = 0; i < rights.length; i++)
        {
            add(rights[i]);
        }
    }
    
    public void add(List<AccessRight> rights)
    {
        if (rights == null || rights.size() == 0)
        {
            return;
        }
        
        _rights.addAll(rights);
    }
    
    public void add(AccessRightList rights)
    {
        if (rights == null || rights.size() == 0)
        {
            return;
        }
        
        _rights.addAll(rights._rights);
    }
        
    public void remove(AccessRight right)
    {
        if (right == null)
        {
            return;
        }
        
        _rights.remove(right);
    }
    
    public boolean hasAccessRight(AccessRight right)
    {
        if (right == null)
        {
            return false;
        }
        
        return _rights.contains(right);
    }
    
    /**
     * Null or empty input yields false; otherwise stops at the first held right, e.g.
     * {Administrator, CanEditUsers} checked against a list holding only CanEditUsers returns true
     * at the second element.
     */
    public boolean hasAnyAccessRight(AccessRight[] rights)
    {
        if (rights == null || rights.length == 0)
        {
            return false;
        }
        
        for (int i = 0; i < rights.length; i++)
        {
            if (hasAccessRight(rights[i]))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean hasAnyAccessRight(AccessRightList rights)
    {
        if (rights == null || rights.size() == 0)
        {
            return false;
        }
        
        for (AccessRight right : rights._rights)
        {
            if (hasAccessRight(right))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public int size()
    {
        return _rights.size();
    }
    
    /**
     * Joins names with commas and no spaces in the set's iteration order, not declaration order;
     * parseAndAdd accepts this output back.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (AccessRight right : _rights)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(right.name());
        }
        return sb.toString();
    }
    
    /**
     * Splits on commas with any surrounding whitespace, so "Administrator , CanEditUsers" yields
     * two names. Whitespace at the very start or end is kept and makes valueOf throw, and a null
     * list throws NullPointerException. Names added before a bad one stay in the set.
     */
    public void parseAndAdd(String list) throws IllegalArgumentException
    {
        String[] a = list.split("\\s*,\\s*");
        for (String s : a)
        {
            _rights.add(AccessRight.valueOf(s));
        }
    }
}
