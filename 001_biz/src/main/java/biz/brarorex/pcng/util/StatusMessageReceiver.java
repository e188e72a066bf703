package biz.brarorex.pcng.util;

/**
 * Keeps only the most recent message, so another thread can show the current status.
 */
public class StatusMessageReceiver implements MessageReceiver {

    private volatile String _message;

    public StatusMessageReceiver(String initialMessage) {
        _message = initialMessage;
    }

    @Override
    public void setMessage(String message) {
        _message = message;
    }

    public String getMessage() {
        return _message;
    }
}
