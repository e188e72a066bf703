/*
 * Holds one refund request as a DomainBase subclass: the requesting user, request date, amount and
 * reason, then the response date, responder name, response reason and refunded amount, along with
 * a RefundStatusEnum status. Both free-text reasons are cut to at most 1000 characters when set.
 * toString reports the id, status, dates, user and amounts but neither reason.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class RefundRequest extends DomainBase {

    private Date _requestDate;
    private RefundStatusEnum _status;
    private User _requestUser;
    /**
     * Both amounts are primitive doubles, so an unset amount reads 0.0, and nothing here relates
     * the refunded amount to the requested one.
     */
    private double _requestAmount = 0.0;
    /**
     * Starts non-null, but setRequestReason(null) stores null, because StringUtils.left returns
     * null for null input.
     */
    private String _requestReason = StringUtils.EMPTY;
    private Date _responseDate;
    private String _responseUsername;
    private String _responseReason;
    private double _refundedAmount;

    public RefundRequest() {
        super();
    }

    @Override
    public long getId() {
        return super.getId();
    }

    public Date getRequestDate() {
        return _requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this._requestDate = requestDate;
    }

    public RefundStatusEnum getStatus() {
        return _status;
    }

    public void setStatus(RefundStatusEnum status) {
        _status = status;
    }

    public User getRequestUser() {
        return _requestUser;
    }

    public void setRequestUser(User requestUser) {
        _requestUser = requestUser;
    }

    public String getRequestReason() {
        return _requestReason;
    }

    public void setRequestReason(String requestReason) {
        // StringUtils.left keeps at most the first 1000 characters: a 1500-character reason is
        // stored as its first 1000, and a 20-character one is stored unchanged.
        _requestReason = StringUtils.left(requestReason, 1000);
    }

    public double getRequestAmount() {
        return _requestAmount;
    }

    public void setRequestAmount(double requestAmount) {
        _requestAmount = requestAmount;
    }

    public Date getResponseDate() {
        return _responseDate;
    }

    public void setResponseDate(Date responseDate) {
        _responseDate = responseDate;
    }

    public String getResponseUsername() {
        return _responseUsername;
    }

    public void setResponseUsername(String responseUsername) {
        _responseUsername = responseUsername;
    }

    public String getResponseReason() {
        return _responseReason;
    }

    public void setResponseReason(String responseReason) {
        // Applies the same 1000-character cut, including its pass-through of null.
        _responseReason = StringUtils.left(responseReason, 1000);
    }

    public double getRefundedAmount() {
        return _refundedAmount;
    }

    public void setRefundedAmount(double refundedAmount) {
        _refundedAmount = refundedAmount;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("id", getId())
                .append("status", _status)
                .append("requestDate", _requestDate)
                .append("requestUser", _requestUser)
                .append("requestAmount", _requestAmount)
                .append("responseDate", _responseDate)
                .append("responseUsername", _responseUsername)
                .append("refundedAmount", _refundedAmount)
                .toString();
    }
}
