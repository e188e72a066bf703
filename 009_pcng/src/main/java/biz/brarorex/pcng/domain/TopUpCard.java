/*
 * A prepaid top-up card record: card number, batch, monetary value, load, expiry and use dates,
 * and the user who redeemed it. The number and value setters reject invalid input, while the other
 * fields are stored as given. A card counts as used once it has a user, and as expired when its
 * expiry date is before now. expireCard backdates the expiry so that isExpired turns true straight
 * away.
 */
package biz.brarorex.pcng.domain;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public class TopUpCard extends DomainBase {

    private String _cardNumber;
    private String _batchID;
    private double _value;
    private Date _expiryDate;
    private Date _dateLoaded;
    private User _usedByUser;
    private Date _dateUsed;

    /**
     * setCardNumber rejects a 9-character number and accepts a 10-character one.
     */
    private static final int MIN_CARD_NUMBER_LENGTH = 10;

    @Override
    public long getId() {
        return super.getId();
    }

    public String getBatchID() {
        return _batchID;
    }

    public void setBatchID(String batchID) {
        _batchID = batchID;
    }

    public String getCardNumber() {
        return _cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        // A null card number throws a NullPointerException here instead of the
        // IllegalArgumentException.
        if (cardNumber.length() < MIN_CARD_NUMBER_LENGTH) {
            throw new IllegalArgumentException("Invalid Card Number");
        }
        _cardNumber = cardNumber;
    }

    public Date getDateUsed() {
        return _dateUsed;
    }

    public void setDateUsed(Date dateUsed) {
        _dateUsed = dateUsed;
    }

    public Date getDateLoaded() {
        return _dateLoaded;
    }

    public void setDateLoaded(Date dateLoaded) {
        _dateLoaded = dateLoaded;
    }

    public Date getExpiryDate() {
        return _expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        _expiryDate = expiryDate;
    }

    public double getValue() {
        return _value;
    }

    public void setValue(double value) {
        // Zero and any negative value are both rejected.
        if (value <=0) {
            throw new IllegalArgumentException("Invalid TopUp Card Value. Must be greater than 0.");
        }
        _value = value;
    }

    public User getUsedByUser() {
        return _usedByUser;
    }

    public void setUsedByUser(User usedByUser) {
        _usedByUser = usedByUser;
    }

    public boolean isUsed(){
        // Only the user reference decides this; _dateUsed is not consulted.
        return _usedByUser != null;
    }

    public boolean isExpired(){
        // The expiry date must be set first, because a null expiry throws a NullPointerException.
        // An expiry exactly equal to now is not yet expired.
        return getExpiryDate().before(new Date());
    }

    /**
     * Sets the expiry date to one second before the start of today.
     */
    public void expireCard(){
        // Example, in the default time zone: at 14:30 on a given day, truncation gives 00:00:00 of
        // that day, and subtracting one second gives 23:59:59 of the previous day.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c = DateUtils.truncate(c, Calendar.DAY_OF_MONTH);
        c.add(Calendar.SECOND, -1);
        setExpiryDate(c.getTime());
    }

    @Override
    public String toString() {
        return createToStringBuilder().append("id", getId()).append("batch-id", getBatchID()).append("card-no", getCardNumber())
                                      .append("value", getValue()).append("usedBy", getUsedByUser()).append("expiryDate", getExpiryDate())
                                      .toString();
    }
}
