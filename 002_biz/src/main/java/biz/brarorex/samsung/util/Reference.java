package biz.brarorex.samsung.util;

/**
 * A holder that lets an inner class hand a value back to the code that created it.
 */
public class Reference<T> {
    public T value;
}
