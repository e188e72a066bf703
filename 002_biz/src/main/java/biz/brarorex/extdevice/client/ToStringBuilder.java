/*
 * Builds "Name[key=value, ...]" strings; the closing bracket is added only in toString, so more
 * pairs can still be appended afterwards.
 */
package biz.brarorex.extdevice.client;

/**
 * Builds "Name[key=value, key=value]" strings for toString methods.
 */
public class ToStringBuilder {

    private final StringBuffer _buffer = new StringBuffer();
    /**
     * Only the first pair is written without a leading ", " separator; with no pairs, toString
     * yields "Name[]".
     */
    private boolean _first = true;

    public ToStringBuilder(String name) {
        _buffer.append(name).append('[');
    }

    public ToStringBuilder append(String key, Object value) {
        if (!_first) {
            _buffer.append(", ");
        }
        _first = false;
        _buffer.append(key).append('=').append(value);
        return this;
    }

    public String toString() {
        return _buffer.toString() + "]";
    }
}
