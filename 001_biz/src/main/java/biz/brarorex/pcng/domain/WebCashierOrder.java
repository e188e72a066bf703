/*
 * Records one cashier transaction against a user and an account, mapped to tbl_web_cashier_order
 * through property access, since the JPA annotations sit on the getters. Two factories build the
 * orders: a credit stores its amount as a negative usage cost, and a debit sums its detail lines
 * into a non-negative cost. The sign of that cost is what isPurchaseOrder and isDepositOrder read
 * back. Detail rows link back through the order field of WebCashierOrderDetail and are saved and
 * deleted along with the order.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Preconditions;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Generic holder for all 'Web Cashier' BOs.
 * 
 */
@Entity
@Table(
		name = "tbl_web_cashier_order",
		indexes = {
			@Index(name = "ix_web_cashier_order_receipt_num", columnList = "receipt_num"),
			@Index(name = "ix_web_cashier_order_date", columnList = "usage_date"),
			@Index(name = "ix_web_cashier_order_user", columnList = "used_by_user_id"),
			@Index(name = "ix_web_cashier_order_assoc_account", columnList = "assoc_with_account_id")
			}
)
public class WebCashierOrder extends DomainBase implements UsageLog {

	// Comments longer than this are cut short by setComment rather than rejected.
	private static final int MAX_COMMENT_LENGTH = 255;
	private static final long serialVersionUID = 7823002765914156221L;

	private String _receiptNumber;
	private Date _usageDate;
	private Date _usageDay;
	private User _usedByUser;
	private Account _associatedWithAccount;
	private double _usageCost;
	private String _transactedBy;
	private String _comment;
	private String _paymentType;

	private List<WebCashierOrderDetail> _details = new ArrayList<>();

	// Neither factory sets the receipt number, which the mapping declares unique and non-null, so
	// callers assign it before persisting. An amount of 20 becomes a usage cost of -20, which
	// isDepositOrder reports as true; a zero or negative amount throws IllegalArgumentException
	// before anything is built.
	public static WebCashierOrder createOrderForCredit(User usedByUser, double amount, String paymentType, Account associatedWithAccount, String comment, String transactedBy) {
		Preconditions.checkArgument(amount > 0, "Credit amount must be positive");
		WebCashierOrder creditOrder = new WebCashierOrder();
		creditOrder.setUsedByUser(usedByUser);
		creditOrder.setUsageDate(new Date());
		// The day column is derived from the timestamp just stored, so both columns come from one
		// instant.
		creditOrder.setUsageDay(DateTimeUtils.truncateTime(creditOrder.getUsageDate()));
		creditOrder.setUsageCost(-amount);
		creditOrder.setTransactedBy(transactedBy);
		creditOrder.setComment(comment);
		creditOrder.setAssociatedWithAccount(associatedWithAccount);
		creditOrder.setPaymentType(paymentType);
		return creditOrder;
	}

	public static WebCashierOrder createOrderForDebit(User usedByUser, Account associatedWithAccount, String comment, String transactedBy, List<WebCashierOrderDetail> details) {
		WebCashierOrder debitOrder = new WebCashierOrder();
		debitOrder.setUsedByUser(usedByUser);
		debitOrder.setUsageDate(new Date());
		debitOrder.setUsageDay(DateTimeUtils.truncateTime(debitOrder.getUsageDate()));
		debitOrder.setAssociatedWithAccount(associatedWithAccount);
		debitOrder.setTransactedBy(transactedBy);
		debitOrder.setComment(comment);
		// A debit stores a null payment type, unlike the credit factory, which takes one as an
		// argument.
		debitOrder.setPaymentType(null);
		double totalUsageCost = 0;
		for (WebCashierOrderDetail item : details) {
			// Each line must point back to this order because the detail side holds the join
			// column. The subtotal is recomputed as quantity times item cost, replacing any value
			// passed to the detail constructor; lines of 3 at 1.50 and 1 at 2.00 give subtotals of
			// 4.5 and 2.0 and a total of 6.5.
			item.setOrder(debitOrder);
			item.setSubTotal(item.getQuantity() * item.getItemCost());
			totalUsageCost += item.getSubTotal();
		}
		debitOrder.setUsageCost(totalUsageCost);
		debitOrder.setDetails(details);
		// An empty detail list gives a total of 0, which passes this check and later counts as a
		// purchase.
		Preconditions.checkArgument(totalUsageCost >= 0, "Web Cashier orders must cost >=0");
		return debitOrder;
	}

	public WebCashierOrder() {
	}

	// Identifiers come from the tbl_sequences row keyed by this table name, with blocks of 1000
	// values reserved at a time.
	@Id
	@Column(name = "web_cashier_order_id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
	@TableGenerator(name = "table-sequence-generator", 
	table = "tbl_sequences", 
	pkColumnName = "sequence_name", 
	pkColumnValue = "tbl_web_cashier_order",
	valueColumnName = "sequence_next_hi_value", 
	initialValue = 1000, allocationSize = 1000)
	@Override
	public long getId() {
		return super.getId();
	}

	@Column(name = "receipt_num", unique = true, nullable = false)
	public String getReceiptNumber() {
		return _receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		_receiptNumber = receiptNumber;
	}

	// The column is left out of SQL updates, so changing the date after the row is inserted does
	// not alter the stored value.
	@Column(nullable = false, updatable = false)
	@Temporal(value = TemporalType.TIMESTAMP)
	@Override
	public Date getUsageDate() {
		// Both date accessors copy on the way in and on the way out, so a caller holding a Date
		// cannot change the stored timestamp.
		return (_usageDate == null) ? null : new Date(_usageDate.getTime());
	}

	@Override
	public void setUsageDate(Date usageDate) {
		_usageDate = (usageDate != null) ? new Date(usageDate.getTime()) : null;
	}

	@Column(nullable = false, updatable = false)
	@Temporal(value = TemporalType.TIMESTAMP)
	@Override
	public Date getUsageDay() {
		return (_usageDay == null) ? null : new Date(_usageDay.getTime());
	}

	@Override
	public void setUsageDay(Date usageDay) {
		_usageDay = (usageDay != null) ? new Date(usageDay.getTime()) : null;
	}

	@ManyToOne
	@JoinColumn(name = "used_by_user_id", nullable = false, foreignKey = @ForeignKey(name = "fk_web_cashier_order_user"))
	@Override
	public User getUsedByUser() {
		return _usedByUser;
	}

	@Override
	public void setUsedByUser(User usedByUser) {
		_usedByUser = usedByUser;
	}

	// This value is not stored; every order reports the same usage type constant.
	@Transient
	@Override
	public String getUsageType() {
		return "WEB_CASHIER";
	}

	// Persisting or merging the order also persists or merges the account it points to.
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "assoc_with_account_id", nullable = false, foreignKey = @ForeignKey(name = "fk_web_cashier_order_assoc_account"))
	@Override
	public Account getAssociatedWithAccount() {
		return _associatedWithAccount;
	}
	
	@Override
	public void setAssociatedWithAccount(Account associatedWithAccount) {
		_associatedWithAccount = associatedWithAccount;
	}

	@Column(name = "total_cost", nullable = false)
	@Override
	public double getUsageCost() {
		return _usageCost;
	}

	@Override
	public void setUsageCost(double usageCost) {
		_usageCost = usageCost;
	}

	@Column(nullable = false)
	public String getTransactedBy() {
		return _transactedBy;
	}

	public void setTransactedBy(String transactedBy) {
		_transactedBy = transactedBy;
	}

	public void setComment(String comment) {
		// Keeps at most the first 255 characters; a null comment stays null.
		_comment = StringUtils.left(comment, MAX_COMMENT_LENGTH);
	}

	@Column(name = "wc_comment")
	public String getComment() {
		return _comment;
	}

	public void setPaymentType(String paymentType) {
		_paymentType = paymentType;
	}

	@Column(length = 50)
	public String getPaymentType() {
		return _paymentType;
	}

	// The lines are loaded together with the order. Removing a line from this list deletes its
	// row, and every operation on the order cascades to its lines.
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "order", orphanRemoval = true, cascade = CascadeType.ALL)
	public List<WebCashierOrderDetail> getDetails() {
		return _details;
	}

	public void setDetails(List<WebCashierOrderDetail> details) {
		_details = details;
	}

	@Transient
	public boolean isPurchaseOrder() {
		// A zero cost counts as a purchase, so exactly one of these two methods is true for any
		// order.
		return getUsageCost() >= 0;
	}

	@Transient
	public boolean isDepositOrder() {
		return getUsageCost() < 0;
	}

	@Override
	public String toString() {
		return createToStringBuilder()
				.append("id", getId())
				.append("receiptNumber", getReceiptNumber())
				.append("date", getUsageDate())
				.append("user", getUsedByUser())
				.append("cost", getUsageCost())
				.append("transactedBy", getTransactedBy())
				.append("comment", getComment())
				.append("associatedAccount", getAssociatedWithAccount())
				.append("paymentType", getPaymentType())
				.toString();
	}
}
