package biz.brarorex.pcng.ext.device.toshiba.v3;

import com.papercut.device.web.event.CommonDeviceEvent;

import javax.annotation.Nullable;

/**
 * The device's credential (remote session) for the logged-in user changed. A null username and
 * session id mean the scan session ended and no new credential was received.
 */
public class CredentialUpdatedEvent extends CommonDeviceEvent {
    private static final long serialVersionUID = 1L;

    @Nullable
    private final String username;
    @Nullable
    private final String sessionId;

    public CredentialUpdatedEvent(final long deviceId, @Nullable final String username,
                                  @Nullable final String sessionId) {
        super(deviceId);
        this.username = username;
        this.sessionId = sessionId;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{deviceId=" + getDeviceId() + ", username=" + username
                + ", sessionId=" + sessionId + "}";
    }
}
