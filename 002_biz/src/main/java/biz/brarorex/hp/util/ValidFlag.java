package biz.brarorex.hp.util;

/**
 * Valid until released; a released flag stays released. Read and written from several threads.
 */
public class ValidFlag {
    private volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }

    public void release() {
        valid = false;
    }
}
