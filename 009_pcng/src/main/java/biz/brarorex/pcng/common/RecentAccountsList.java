/*
 * Keeps account IDs in a most-recent-first list capped at a maximum size, read from and written
 * back to a comma-separated string. add moves an ID to the front, cuts the tail back to the cap
 * and records whether the list changed. The public methods synchronize on the instance.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.NumberUtils;

import java.util.LinkedList;
import java.util.List;

public class RecentAccountsList
{
    private LinkedList<Long> _queue;
    private int _maxSize;
    private boolean _changed;

    public RecentAccountsList(int maxSize)
    {
        _queue = new LinkedList<Long>();
        _maxSize = maxSize;
    }

    /**
     * Loads the given list and keeps only its first maxSize IDs, the most recent ones.
     */
    public RecentAccountsList(int maxSize, String s)
    {
        this(maxSize);
        loadFromString(s);
        // loadFromString does not cap the list, so the trimming happens here.
        while (_queue.size() > _maxSize)
        {
            _queue.removeLast();
        }
    }

    public synchronized void loadFromString(String s)
    {
        // Replaces the list wholesale without trimming it or setting _changed.
        _queue = new LinkedList<Long>(NumberUtils.splitStringToLongList(s, ','));
    }

    public synchronized void add(Long l)
    {
        // Snapshot used to detect change: with max 3, adding 2 to [3,1,2] gives [2,3,1] and sets
        // the flag, while adding 3 leaves the list and the flag untouched.
        List<Long> before = new LinkedList<Long>(_queue);
        _queue.remove(l);
        _queue.addFirst(l);

        // Adding 4 to a full [3,1,2] gives [4,3,1,2] and an oversize of 1, so 2 drops off.
        int oversize = _queue.size() - _maxSize;

        if (oversize > 0)
        {
            for (int i = 0; i < oversize; i++)
            {
                _queue.removeLast();
            }
        }
        if (!_queue.equals(before))
        {
            _changed = true;
        }
    }

    /**
     * True once an add has changed the list's content or order.
     */
    public synchronized boolean isChanged()
    {
        return _changed;
    }

    public synchronized List<Long> getRecent()
    {
        // Returns the live list, not a copy, so callers outside the lock see later changes.
        return _queue;
    }

    @Override
    public synchronized String toString()
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < _queue.size(); i++)
        {
            if (i != 0)
            {
                buf.append(',');
            }
            buf.append(_queue.get(i).toString());
        }

        return buf.toString();
    }
}
