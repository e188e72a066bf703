package biz.brarorex.pcng.domain.journaledevent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * A user card number set while offline. Replaying it sets the same card number through the
 * server's user coordinator.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class SetUserCardNumberEvent extends JournaledEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public long userId;
    public String cardNumber;
    public boolean useSecondary;

    public SetUserCardNumberEvent(long userId, String cardNumber, boolean useSecondary) {
        this.userId = userId;
        this.cardNumber = cardNumber;
        this.useSecondary = useSecondary;
    }

    public SetUserCardNumberEvent() { }

    @Override
    public void process(String method, final ManagerPackage managers) {
        managers.userCoordinator.setUserCardNumber(userId, cardNumber, useSecondary);
    }
}
