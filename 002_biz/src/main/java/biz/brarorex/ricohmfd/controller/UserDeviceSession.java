/*
 * Holds one user's device transaction details with the price, scan and fax cost data for that
 * session. Its public final fields are assigned once in the constructor.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ServerConnection;

import java.util.Map;

/**
 * Information about a specific device transaction for a specific user. E.g.,
 * transaction details, costs information.
 */
public class UserDeviceSession {

	public final ServerConnection.DeviceTransactionDetails copierTxnDetails;
	/**
	 * Raw Map, so its key and value types are not checked at compile time.
	 */
	public final Map priceLineCosts;
	public final ServerConnection.ScanCostModel scanCostModel;
	public final ServerConnection.FaxCostModel faxCostModel;

	public UserDeviceSession(ServerConnection.DeviceTransactionDetails copierTxnDetails,
			Map priceLineCosts, ServerConnection.ScanCostModel scanCostModel,
			ServerConnection.FaxCostModel faxCostModel) {
		this.copierTxnDetails = copierTxnDetails;
		this.priceLineCosts = priceLineCosts;
		this.scanCostModel = scanCostModel;
		this.faxCostModel = faxCostModel;
	}

	public String getUserName() {
		// Reads through copierTxnDetails, so a null there throws NullPointerException.
		return copierTxnDetails.userName;
	}
}
