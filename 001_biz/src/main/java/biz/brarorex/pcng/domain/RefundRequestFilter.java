/*
 * Holds the optional criteria for selecting refund requests, a request-date range plus user,
 * printer, server, status and responder values, set and read through plain accessor pairs with no
 * checks or defaults.
 */
package biz.brarorex.pcng.domain;

import java.time.LocalDateTime;

public class RefundRequestFilter {

	/**
	 * The two bounds are stored independently; nothing here compares them, so a minimum later than
	 * the maximum is kept as given.
	 */
	private LocalDateTime _minRequestDate;
	private LocalDateTime _maxRequestDate;
	private String _requestUserName;
	private String _printerName;
	private String _serverName;
	/**
	 * Starts null like every field, and each setter stores its argument as is, null included.
	 */
	private RefundStatusEnum _refundStatus;
	private String _responseUserName;

	public void setMinRequestDate(LocalDateTime minDate) {
		_minRequestDate = minDate;
	}

	public LocalDateTime getMinRequestDate() {
		return _minRequestDate;
	}

	public void setMaxRequestDate(LocalDateTime maxDate) {
		_maxRequestDate = maxDate;
	}

	public LocalDateTime getMaxRequestDate() {
		return _maxRequestDate;
	}

	public void setRequestUserName(String userName) {
		_requestUserName = userName;
	}

	public String getRequestUserName() {
		return _requestUserName;
	}

	public void setPrinterName(String printerName) {
		_printerName = printerName;
	}

	public String getPrinterName() {
		return _printerName;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	public String getServerName() {
		return _serverName;
	}

	public void setRefundStatus(RefundStatusEnum refundStatus) {
		_refundStatus = refundStatus;
	}

	public RefundStatusEnum getRefundStatus() {
		return _refundStatus;
	}

	public void setResponseUserName(String responseUserName) {
		_responseUserName = responseUserName;
	}

	public String getResponseUserName() {
		return _responseUserName;
	}
}
