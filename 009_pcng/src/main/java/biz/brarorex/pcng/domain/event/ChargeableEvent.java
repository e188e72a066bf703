/*
 * Abstract base for chargeable events, holding a cost, an event time, an OS user and an associated
 * user. The fields are plain and unsynchronized, and they default to 0.0 or null until set.
 */
package biz.brarorex.pcng.domain.event;

import java.util.Date;

public abstract class ChargeableEvent {
	private double _cost;
	private Date _eventTime;
	private String _osUser;
	private String _associatedUser;

	public String getAssociatedUser() {
		return _associatedUser;
	}

	public void setAssociatedUser(String associatedUser) {
		_associatedUser = associatedUser;
	}

	public double getCost() {
		return _cost;
	}

	public void setCost(double cost) {
		this._cost = cost;
	}

	public Date getEventTime() {
		return _eventTime;
	}

	public void setEventTime(Date eventTime) {
		_eventTime = eventTime;
	}

	public String getOSUser() {
		return _osUser;
	}

	public void setOSUser(String OSUser) {
		_osUser = OSUser;
	}
}
