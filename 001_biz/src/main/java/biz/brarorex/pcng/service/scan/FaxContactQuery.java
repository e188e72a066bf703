/*
 * Immutable value holding only an owner email address, set once through the constructor.
 */
package biz.brarorex.pcng.service.scan;

public class FaxContactQuery {

	private final String ownerEmailAddress;

	public FaxContactQuery(String ownerEmailAddress) {
		this.ownerEmailAddress = ownerEmailAddress;
	}

	public String getOwnerEmailAddress() {
		return ownerEmailAddress;
	}
}
