package biz.brarorex.samsung.util;

/**
 * Work run on a thread that ends it by being interrupted.
 */
public interface Interruptible {
    void run() throws InterruptedException;
}
