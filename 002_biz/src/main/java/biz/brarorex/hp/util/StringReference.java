package biz.brarorex.hp.util;

/**
 * Holds a value set inside an inner class or another thread, for the code that created it.
 */
public class StringReference {
    public String value;
}
