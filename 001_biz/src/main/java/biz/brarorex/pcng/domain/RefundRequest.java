/*
 * Persists one refund request as a JPA entity mapped through its getters. The requesting user,
 * date, amount and reason are set when the request is made. The response date, responder name,
 * response reason and refunded amount sit beside them, together with a status from
 * RefundStatusEnum that is written through RefundStatusUserType. Both free-text reasons are cut to
 * 1000 characters in their setters so they fit their 1000-length columns. The indexes on request
 * date, status and requesting user serve lookups by those three fields.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.RefundStatusUserType;
import biz.brarorex.pcng.util.ObjectUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "tbl_refund_request", indexes = {
    @Index(name = "ix_refund_request_date", columnList = "request_date"),
    @Index(name = "ix_refund_request_status", columnList = "status"),
    @Index(name = "ix_refund_request_user", columnList = "request_user_id")
})
public class RefundRequest extends DomainBase {
  
  private static final long serialVersionUID = -1520471495186883900L;
  
  // The mapping annotations sit on the getters, including @Id, so JPA uses property access and
  // reads and writes through the accessors rather than these fields.
  private Date _requestDate;
  private RefundStatusEnum _status;
  private User _requestUser;
  private double _requestAmount;
  // Starts as an empty string, so a new request with no reason set holds "" rather than null.
  // setRequestReason can still store null, because StringUtils.left returns null for null input.
  private String _requestReason = "";
  private Date _responseDate;
  private String _responseUsername;
  private String _responseReason;
  private double _refundedAmount;
  
  /**
   * Overridden to attach the ID mapping for this entity.
   * @return the refund request ID
   */
  @Override
  @Id
  @Column(name = "refund_request_id")
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
  @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName =
      "sequence_name", pkColumnValue = "tbl_refund_request", valueColumnName =
      "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
  public long getId() {
    // IDs come from blocks of 1000 reserved in the tbl_sequences row keyed tbl_refund_request,
    // with the counter configured to start at 1000.
    return super.getId();
  }
  
  /**
   * @return the requestDate
   */
  @Column(nullable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  public Date getRequestDate() {
    // Mapped as non-null and updatable=false. Hibernate leaves this column out of UPDATE
    // statements, so changing the date after the first save is not persisted.
    return _requestDate;
  }
  
  /**
   * @param value the requestDate to set
   */
  public void setRequestDate(Date value) {
    _requestDate = value;
  }

  /**
   * @return the status
   */
  @Column(nullable = false, length = 6)
  @Type(RefundStatusUserType.class)
  public RefundStatusEnum getStatus() {
    // Written through RefundStatusUserType into a non-null column of length 6. The codes defined
    // in RefundStatusEnum are 1 to 3 characters long, well within that limit.
    return _status;
  }

  /**
   * @param value the status to set
   */
  public void setStatus(RefundStatusEnum value) {
    _status = value;
  }

  /**
   * @return the user who made the request
   */
  @ManyToOne()
  @JoinColumn(name = "request_user_id", foreignKey = @ForeignKey(name = "fk_refund_request_user"))
  public User getRequestUser() {
    // Joins on request_user_id without nullable=false, so the mapping itself allows a request with
    // no user.
    return _requestUser;
  }

  /**
   * @param value the requestUser to set
   */
  public void setRequestUser(User value) {
    this._requestUser = value;
  }

  @Column(length = 1000)
  public String getRequestReason() {
    return _requestReason;
  }

  public void setRequestReason(String requestReason) {
    // Truncates to the 1000-character column limit instead of failing when the row is written. For
    // example, a 1200-character reason keeps its first 1000 characters.
    this._requestReason = StringUtils.left(requestReason, 1000);
  }
  
  /**
   * @return the requestAmount
   */
  @Column(nullable = false)
  public double getRequestAmount() {
    // A primitive double, so a request whose amount was never set persists as 0.0, not null.
    return _requestAmount;
  }
  
  /**
   * @param value the requestAmount to set
   */
  public void setRequestAmount(double value) {
    _requestAmount = value;
  }
  
  /**
   * @return the responseDate
   */
  @Temporal(TemporalType.TIMESTAMP)
  public Date getResponseDate() {
    // Has no nullable constraint, unlike the request date, so a request without a recorded
    // response keeps this null.
    return _responseDate;
  }
  
  /**
   * @param value the responseDate to set
   */
  public void setResponseDate(Date value) {
    _responseDate = value;
  }
  
  // Has no mapping annotation, so the column name and length come from the provider's defaults.
  public String getResponseUsername() {
    return _responseUsername;
  }
  
  public void setResponseUsername(String value) {
    _responseUsername = value;
  }
  
  /**
   * @return the responseReason
   */
  @Column(length = 1000)
  public String getResponseReason() {
    return _responseReason;
  }
  
  /**
   * @param value the responseReason to set
   */
  public void setResponseReason(String value) {
    // Uses the same 1000-character truncation as setRequestReason, and null passes through
    // unchanged.
    this._responseReason = StringUtils.left(value, 1000);
  }
  
  // No check ties this value to requestAmount, so the refunded amount may differ from the
  // requested one, as the partial statuses allow.
  public double getRefundedAmount() {
    return _refundedAmount;
  }
  
  public void setRefundedAmount(double value) {
    _refundedAmount = value;
  }
  
  @Override
  public String toString() {
    // Both reason texts are left out, each of which may be up to 1000 characters. requestUser is
    // appended through its own toString.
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
