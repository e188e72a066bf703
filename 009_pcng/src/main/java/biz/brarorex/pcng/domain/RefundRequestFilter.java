/*
 * Carries optional criteria for refund requests: a request date range, requester and responder
 * names, printer and server names and a RefundStatusEnum. Every field is null until its setter
 * runs, and the setters store values as given without checks.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

public class RefundRequestFilter {

    /**
     * The two date bounds are independent; either may be null and no order between them is
     * enforced here.
     */
    private Date _minRequestDate;
    private Date _maxRequestDate;
    /**
     * Plain name strings stored as passed; nothing here trims them or adds wildcards.
     */
    private String _requestUserName;
    private String _printerName;
    private String _serverName;
    private RefundStatusEnum _refundStatus;
    private String _responseUserName;

    public RefundRequestFilter() {
        super();
    }

    public void setMinRequestDate(Date minDate) {
        _minRequestDate = minDate;
    }

    public Date getMinRequestDate() {
        return _minRequestDate;
    }

    public void setMaxRequestDate(Date maxDate) {
        this._maxRequestDate = maxDate;
    }

    public Date getMaxRequestDate() {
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
