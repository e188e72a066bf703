/*
 * JPA entity for a row in tbl_account_transaction: one signed change to an Account, with a balance
 * value, a transaction type, and optional links to a usage record and an external device. The full
 * constructor stamps the current time and derives the credit flag from the sign of the amount.
 * Creation auditing uses this entity's own fields through CreationAuditable, which names
 * transactedBy and transactionDate as the created-by and created-date properties.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.AccountTransactionTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.util.CreationAuditable;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
import jakarta.persistence.Transient;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyDiscriminatorValue;
import org.hibernate.annotations.AnyDiscriminatorValues;
import org.hibernate.annotations.AnyKeyJavaType;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;
import org.hibernate.type.descriptor.java.LongJavaType;

/**
 * A transaction log records a change in account balance. This might be a
 * positive or negative change.
 */
@SuppressWarnings("serial")
@Entity
@Table(name = "tbl_account_transaction", indexes = {
        @Index(name = "ix_account_transaction_account", columnList = "account_id"),
        @Index(name = "ix_account_transaction_usage", columnList = "usage_log_id,usage_log_type"),
        @Index(name = "ix_account_ext_device", columnList = "ext_device_id")
}
)
public class AccountTransactionLog extends DomainBase implements CreationAuditable {

    // setComment cuts longer comments to their first 255 characters.
    private static final int MAX_COMMENT_LENGTH = 255;
    private static final long serialVersionUID = 4399958666777920051L;
    private Date _transactionDate;
    private String _transactedBy;
    private Account _account;
    private UsageLog _usageLog;
    private double _amount;
    private double _balance;
    // Empty for the no-arg constructor. setComment keeps null as null, since StringUtils.left
    // returns null for null input.
    private String _comment = "";
    private AccountTransactionType _transactionType;
    // The full constructor sets this from the amount's sign. The setter lets it be changed without
    // touching the amount.
    private boolean _credit;
    private Printer _extDevice;

    public AccountTransactionLog() {
    }

    public AccountTransactionLog(Account account, double amount, double balance, String comment,
                                 AccountTransactionType type, Printer extDevice) {
        // Uses the JVM's time when the object is built, not when it is flushed.
        setTransactionDate(new Date());
        setAccount(account);
        setAmount(amount);
        setBalance(balance);
        // Goes through setComment, so a long comment is truncated here as well.
        setComment(comment);
        setTransactionType(type);
        // Zero counts as credit. Example: amount 2.50 gives true, -0.10 gives false, and 0.0 gives
        // true.
        setCredit(amount >= 0);
        setExtDevice(extDevice);
    }

    // Table-backed sequence like the other entities. The row keyed tbl_account_transaction in
    // tbl_sequences starts at 1000, and ids are reserved in blocks of 1000.
    @Override
    @Id
    @Column(name = "account_transaction_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_account_transaction",
            valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    // Insert-only column. Hibernate leaves it out of UPDATE statements, so a changed date on a
    // managed entity is never written back.
    @Column(updatable = false, nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getTransactionDate() {
        return _transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        _transactionDate = transactionDate;
    }

    /**
     * The user who made this transaction.
     */
    public String getTransactedBy() {
        // Neither constructor sets this. getCreatedByPropertyName names this property for creation
        // auditing.
        return _transactedBy;
    }

    public void setTransactedBy(String transactedBy) {
        _transactedBy = transactedBy;
    }

    @ManyToOne
    @JoinColumn(name = "account_id", nullable = false, foreignKey = @ForeignKey(name = "fk_account_transaction_account"))
    public Account getAccount() {
        return _account;
    }

    public void setAccount(Account account) {
        _account = account;
    }

    // Polymorphic link. usage_log_id holds the target's long id, and usage_log_type holds a
    // discriminator: PRINT, NET or WEB_CASHIER, selecting PrinterUsageLog, NetUsageLog or
    // WebCashierOrder. No database foreign key backs the pair, because the target table depends on
    // the discriminator.
    @Any
    @AnyKeyJavaType(LongJavaType.class)
    @AnyDiscriminatorValues({
            @AnyDiscriminatorValue(discriminator = "PRINT", entity = PrinterUsageLog.class),
            @AnyDiscriminatorValue(discriminator = "NET", entity = NetUsageLog.class),
            @AnyDiscriminatorValue(discriminator = "WEB_CASHIER", entity = WebCashierOrder.class)
    })
    @JoinColumn(name = "usage_log_id")
    @Column(name = "usage_log_type", length = 20)
    public UsageLog getUsageLog() {
        return _usageLog;
    }

    public void setUsageLog(UsageLog usageLog) {
        _usageLog = usageLog;
    }

    @Column(nullable = false)
    public double getAmount() {
        return _amount;
    }

    public void setAmount(double amount) {
        _amount = amount;
    }

    @Column(nullable = false)
    public double getBalance() {
        return _balance;
    }

    public void setBalance(double balance) {
        _balance = balance;
    }

    @Column(name = "txn_comment")
    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        // Example: a 300-character comment is stored as its first 255 characters, while shorter
        // ones are kept unchanged.
        _comment = StringUtils.left(comment, MAX_COMMENT_LENGTH);
    }

    // Stored as a Y or N character through YesNoConverter, not as a boolean column.
    @Column(name = "is_credit", nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isCredit() {
        return _credit;
    }

    public void setCredit(boolean credit) {
        _credit = credit;
    }

    // Persisted through AccountTransactionTypeUserType in a 20-character column. This matches the
    // limit AccountTransactionType enforces on its codes.
    @Column(nullable = false, length = 20)
    @Type(AccountTransactionTypeUserType.class)
    public AccountTransactionType getTransactionType() {
        return _transactionType;
    }

    public void setTransactionType(AccountTransactionType reason) {
        _transactionType = reason;
    }

    @Override
    public String toString() {
        return createToStringBuilder()
                .append("id", getId())
                .append("date", getTransactionDate())
                .append("account", getAccount())
                .append("amount", getAmount())
                .append("type", getTransactionType())
                .append("balance", getBalance())
                .append("transacted-by", getTransactedBy())
                .toString();
    }

    // Returns a property name, not a value. Renaming transactedBy requires changing this string
    // too.
    @Override
    @Transient
    public String getCreatedByPropertyName() {
        return "transactedBy";
    }

    // Points creation-date auditing at transactionDate. It must stay in step with that property's
    // name.
    @Override
    @Transient
    public String getCreatedDatePropertyName() {
        return "transactionDate";
    }

    // Unlike account, this join column is nullable, so transactions with no external device store
    // null here.
    @ManyToOne
    @JoinColumn(name = "ext_device_id", foreignKey = @ForeignKey(name = "fk_account_ext_device"))
    public Printer getExtDevice() {
        return _extDevice;
    }

    public void setExtDevice(Printer extDevice) {
        _extDevice = extDevice;
    }
}
