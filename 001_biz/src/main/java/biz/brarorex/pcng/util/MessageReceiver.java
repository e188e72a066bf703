package biz.brarorex.pcng.util;

/**
 * Receives progress and status messages from long running operations.
 */
public interface MessageReceiver {

    void setMessage(String message);
}
