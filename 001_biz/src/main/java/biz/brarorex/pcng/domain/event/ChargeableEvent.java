package biz.brarorex.pcng.domain.event;

import java.io.Serializable;
import java.util.Date;

/**
 * Base for events that carry a cost, a time and the users involved. Setters store the given values
 * as they are, including the Date reference.
 */
public abstract class ChargeableEvent implements Serializable {

    /**
     * Fixed so that serialized instances keep deserializing after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /** Cost of the event. */
    private double _cost;

    /** Time the event occurred. */
    private Date _eventTime;

    /** The operating system user who generated this event. */
    private String _osUser;

    /** The associated user. */
    private String _associatedUser;


    /**
     * @return Returns the associated user.
     */
    public String getAssociatedUser() {
        return _associatedUser;
    }

    /**
     * @param associatedUser The associated user to set.
     */
    public void setAssociatedUser(String associatedUser) {

        _associatedUser = associatedUser;
    }

    /**
     * @return Returns the cost.
     */
    public double getCost() {

        return _cost;
    }

    /**
     * @param cost The cost to set.
     */
    public void setCost(double cost) {

        _cost = cost;
    }

    /**
     * @return Returns the eventTime.
     */
    public Date getEventTime() {

        return _eventTime;
    }

    /**
     * @param eventTime The eventTime to set.
     */
    public void setEventTime(Date eventTime) {

        _eventTime = eventTime;
    }

    /**
     * @return Returns the osUser.
     */
    public String getOSUser() {

        return _osUser;
    }

    /**
     * @param osUser The osUser to set.
     */
    public void setOSUser(String osUser) {

        _osUser = osUser;
    }

}
