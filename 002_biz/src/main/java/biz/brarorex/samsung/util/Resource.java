package biz.brarorex.samsung.util;

/**
 * Something obtained once and released later, e.g. an OSGi service or a thread. The obtained value
 * is kept in {@link #_value} so that {@link #releaseImpl()} can release it.
 */
public abstract class Resource<T> {

    protected final String _name;
    protected T _value;

    protected Resource(String name) {
        _name = name;
    }

    protected abstract <Ex extends Exception> T obtainImpl() throws Ex;

    protected abstract void releaseImpl();

    public final <Ex extends Exception> T obtain() throws Ex {
        _value = this.<Ex>obtainImpl();
        return _value;
    }

    /** Releases the value; does nothing when nothing was obtained. */
    public final void release() {
        if (_value != null) {
            try {
                releaseImpl();
            } finally {
                _value = null;
            }
        }
    }

    public String toString() {
        return _name;
    }
}
