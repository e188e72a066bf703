/*
 * Holds one boolean behind the instance's monitor, so every get, set and compareAndSet on the same
 * object runs one at a time; compareAndSet changes the flag only while it still has the expected
 * value.
 */
package biz.brarorex.ricohmfd.utils;

public class AtomicBoolean {

    private boolean _value;

    public AtomicBoolean(boolean initial) {
        _value = initial;
    }

    public synchronized boolean get() {
        return _value;
    }

    public synchronized void set(boolean value) {
        _value = value;
    }

    /**
     * The test and the update run under one lock. If two threads call compareAndSet(false, true)
     * on a false flag, exactly one gets true back and the other sees the flag already changed.
     */
    public synchronized boolean compareAndSet(boolean expect, boolean update) {
        if (_value == expect) {
            _value = update;
            return true;
        }
        return false;
    }

    public synchronized String toString() {
        return String.valueOf(_value);
    }
}
