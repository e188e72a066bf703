/*
 * Serializable record of one job together with the card, user, shared account, comment and
 * invoiced flag that go with it, with public mutable fields and a toString that lists every field.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ToStringBuilder;

import java.io.Serializable;

/**
 * This object represents an offline transaction. It stores both the job details
 * and the user details.
 */
public class OfflineTransaction implements Serializable {

	/**
	 * Fixed version id; while it stays unchanged, instances serialized earlier still deserialize
	 * after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	public String transactionId;

	public String cardNumber;
	public ServerConnection.JobDetails job;
	public String comment;
	/**
	 * Boolean wrapper, so null is possible as well as true and false.
	 */
	public Boolean invoiced;
	public String username;
	public String sharedAccountId;

	@Override
	public String toString() {
		return new ToStringBuilder("OfflineTransaction")
				.append("transactionId", transactionId)
				.append("cardNumber", cardNumber)
				.append("job", job)
				.append("comment", comment)
				.append("invoiced", invoiced)
				.append("username", username)
				.append("sharedAccountId", sharedAccountId).toString();
	}

}
