/*
 * Holds one object reference behind the instance's monitor. It is null unless one is given to the
 * constructor, and a value set by one thread is seen by a later get in another.
 */
package biz.brarorex.ricohmfd.utils;

public class AtomicReference {

    private Object _value = null;

    public AtomicReference() {
    }

    public AtomicReference(Object initial) {
        _value = initial;
    }

    public synchronized void set(Object value) {
        _value = value;
    }

    public synchronized Object get() {
        return _value;
    }

    public synchronized String toString() {
        return super.toString();
    }
}
