package biz.brarorex.pcng.domain.journaledevent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * A user PIN set while offline. Replaying it sets the same PIN through the server's user
 * coordinator.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class SetUserPinEvent extends JournaledEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public long userId;
    public String pin;

    public SetUserPinEvent(long userId, String pin) {
        this.userId = userId;
        this.pin = pin;
    }

    public SetUserPinEvent() { }

    @Override
    public void process(String method, final ManagerPackage managers) {
        managers.userCoordinator.setUserPin(userId, pin);
    }
}
