package biz.brarorex.samsung.util;

/**
 * A boolean holder that lets an inner class hand a flag back to the code that created it.
 */
public class BooleanReference {
    public boolean value;
}
