package biz.brarorex.pcng.util;

/**
 * Discards all messages.
 */
public class NullMessageReceiver implements MessageReceiver {

    @Override
    public void setMessage(String message) {
        // ignored
    }
}
