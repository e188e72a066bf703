/*
 * Extends the chargeable event with network usage: hours used, and megabytes sent, received and
 * received from cache. Each value defaults to 0.0 and is stored as given, without checks.
 */
package biz.brarorex.pcng.domain.event;

public class NetUseEvent extends ChargeableEvent {
	private double _cachedMegabytesReceived;
	
	private double _hoursUsed;
	private double _megabytesReceived;
	private double _megabytesSent;

	public double getCachedMegabytesReceived() {
		return _cachedMegabytesReceived;
	}

	public void setCachedMegabytesReceived(double cachedMegabytesReceived) {
		_cachedMegabytesReceived = cachedMegabytesReceived;
	}

	public double getHoursUsed() {
		return _hoursUsed;
	}

	public void setHoursUsed(double hoursUsed) {
		_hoursUsed = hoursUsed;
	}

	public double getMegabytesReceived() {
		return _megabytesReceived;
	}

	public void setMegabytesReceived(double megabytesReceived) {
		_megabytesReceived = megabytesReceived;
	}

	public double getMegabytesSent() {
		return _megabytesSent;
	}

	public void setMegabytesSent(double megabytesSent) {
		_megabytesSent = megabytesSent;
	}

}
