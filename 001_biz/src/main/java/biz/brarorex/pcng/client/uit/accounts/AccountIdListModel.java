package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.commons.lang.StringUtils;

/**
 * Ordered list of preferred account ids, read from and written back to the server as a
 * comma-separated string. Listeners are told of every change.
 */
public class AccountIdListModel {

    private final List<Long> _ids;

    private final EventListenerList _listeners = new EventListenerList();

    public AccountIdListModel(String commaSeparatedIds) {
        _ids = NumberUtils.splitStringToLongList(StringUtils.trimToEmpty(commaSeparatedIds), ',');
    }

    public int size() {
        return _ids.size();
    }

    public Long get(int index) {
        return _ids.get(index);
    }

    public boolean contains(Long id) {
        return _ids.contains(id);
    }

    public void add(Long id) {
        _ids.add(id);
        fireStateChanged();
    }

    public void remove(Long id) {
        if (_ids.remove(id)) {
            fireStateChanged();
        }
    }

    /**
     * Exchanges the positions of two ids. Nothing happens if either is not in the list.
     */
    public void swap(long id1, long id2) {
        int i1 = _ids.indexOf(id1);
        int i2 = _ids.indexOf(id2);
        if (i1 < 0 || i2 < 0) {
            return;
        }
        Collections.swap(_ids, i1, i2);
        fireStateChanged();
    }

    public void addChangeListener(ChangeListener listener) {
        _listeners.add(ChangeListener.class, listener);
    }

    private void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : _listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }

    /**
     * The ids joined with commas, the format the server stores.
     */
    @Override
    public String toString() {
        return StringUtils.join(new ArrayList<>(_ids), ',');
    }
}
