/*
 * JPA entity for a prepaid top-up card row in tbl_topup_card, converting to and from the TopUpCard
 * domain object. of copies every field of a domain card, including its id, through a private
 * constructor that writes the fields directly rather than through the setters. domainObject
 * rebuilds a TopUpCard from the fields, setting the used-by user and date used after construction.
 * The public setters require a card number of at least 10 characters and a value above zero. Rows
 * are indexed by batch, card number and user; among the mapped fields, only the user link and date
 * used may be null.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.card.TopUpCard;

import jakarta.persistence.CascadeType;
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

@Entity
@Table(name = "tbl_topup_card", indexes = {
        @Index(name = "ix_topup_card_batch_id", columnList = "batch_id"),
        @Index(name = "ix_topup_card_number", columnList = "card_number"),
        @Index(name = "ix_topup_card_user", columnList = "used_by_user_id")
})
public class PersistedTopUpCard extends DomainBase implements Persisted<TopUpCard> {


    private static final long serialVersionUID = 5175868244174610187L;

    private String _cardNumber;
    private String _batchID;
    private double _value;
    private Date _expiryDate;
    private Date _dateLoaded;
    private User _usedByUser;
    private Date _dateUsed;

    // setCardNumber rejects numbers shorter than this; e.g. a 9-character number throws, while a
    // 10-character one is stored.
    private static final int MIN_CARD_NUMBER_LENGTH = 10;

    // No-argument constructor that JPA needs in order to instantiate loaded rows.
    public PersistedTopUpCard() {
    }

    // Assigns every field directly, so the length and value checks in the setters are not applied
    // on this path.
    private PersistedTopUpCard(final String cardNumber, final String batchID, final double value, final Date expiryDate, final Date dateLoaded, final User usedByUser, final Date dateUsed) {
        this._cardNumber = cardNumber;
        this._batchID = batchID;
        this._value = value;
        this._expiryDate = expiryDate;
        this._dateLoaded = dateLoaded;
        this._usedByUser = usedByUser;
        this._dateUsed = dateUsed;
    }

    public static PersistedTopUpCard of(TopUpCard topUpCard) {
        PersistedTopUpCard persistedTopUpCard = new PersistedTopUpCard(topUpCard.getCardNumber(),
                topUpCard.getBatchID(), topUpCard.getValue(), topUpCard.getExpiryDate(), topUpCard.getDateLoaded(), topUpCard.getUsedByUser(), topUpCard.getDateUsed());
        // The id is copied separately because the private constructor takes no id.
        persistedTopUpCard.setId(topUpCard.getId());
        return persistedTopUpCard;
    }

    // Table generator keyed tbl_topup_card in tbl_sequences; allocationSize 1000 reserves ids in
    // blocks of 1000, starting from a counter value of 1000.
    @Override
    @Id
    @Column(name = "topup_card_id")
    @GeneratedValue(strategy = GenerationType.TABLE,
            generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_topup_card",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000



    )
    public long getId() {
        return super.getId();
    }

    @Column(name = "batch_id", nullable = false)
    public String getBatchID() {
        return _batchID;
    }

    public void setBatchID(String batchID) {
        this._batchID = batchID;
    }

    @Column(nullable = false)
    public String getCardNumber() {
        return _cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        // Null skips the length check; any non-null string shorter than 10 characters throws
        // IllegalArgumentException before the field is changed.
        if ((cardNumber != null) && (cardNumber.length() < MIN_CARD_NUMBER_LENGTH)) {
            throw new IllegalArgumentException("Invalid Card Number");
        }
        this._cardNumber = cardNumber;
    }

    // No column annotation, so this date is nullable, unlike the loaded and expiry dates.
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateUsed() {
        return _dateUsed;
    }

    public void setDateUsed(Date dateUsed) {
        this._dateUsed = dateUsed;
    }

    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateLoaded() {
        return _dateLoaded;
    }

    public void setDateLoaded(Date dateLoaded) {
        this._dateLoaded = dateLoaded;
    }

    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getExpiryDate() {
        return _expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        _expiryDate = expiryDate;
    }

    @Column(nullable = false)
    public double getValue() {
        return _value;
    }

    public void setValue(double value) {
        // Zero and negative values throw and leave the field unchanged; e.g. 0.0 is rejected while
        // 0.01 is stored.
        if (value <= 0) {
            throw new IllegalArgumentException("Invalid TopUp Card Value. Must be greater than 0.");
        }
        this._value = value;
    }

    // Persist, merge, refresh and detach are carried from the card through to the referenced
    // user; remove is not. The column is nullable.
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "used_by_user_id", foreignKey = @ForeignKey(name = "fk_topup_card_user"))
    public User getUsedByUser() {
        return _usedByUser;
    }

    public void setUsedByUser(User usedByUser) {
        this._usedByUser = usedByUser;
    }

    @Override
    public String toString() {
        // The string form omits the loaded and used dates.
        return createToStringBuilder()
                .append("id", getId())
                .append("batch-id", getBatchID())
                .append("card-no", getCardNumber())
                .append("value", getValue())
                .append("usedBy", getUsedByUser())
                .append("expiryDate", getExpiryDate())
                .toString();
    }

    @Override
    public TopUpCard domainObject() {
        // The constructor takes the id, number, batch, value and the expiry and loaded dates; the
        // user and date used are set on the result afterwards.
        TopUpCard topUpCard = new TopUpCard(getId(), _cardNumber, _batchID, _value, _expiryDate, _dateLoaded);
        topUpCard.setUsedByUser(_usedByUser);
        topUpCard.setDateUsed(_dateUsed);
        return topUpCard;
    }
}
