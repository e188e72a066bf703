/*
 * Domain model of a prepaid top-up card. Number, batch, value and load date are fixed at
 * construction, while the expiry date, the using user and the use date can change. A card counts
 * as used only while usedByUser is set, and expiry is judged against the start of the expiry day.
 * expireCard sets the expiry just before today, so isExpired reports true at once.
 */
package biz.brarorex.pcng.domain.card;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserDetails;

import com.google.common.base.MoreObjects;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.time.DateUtils;

@SuppressWarnings({"SimplifiableIfStatement"})
public class TopUpCard {
    private final long id;
    private final String cardNumber;
    private final String batchID;
    private final double value;
    private Date expiryDate;
    private final Date dateLoaded;

    private User usedByUser;
    private Date dateUsed;

    public long getId() {
        return id;
    }

    @SuppressWarnings({"unused"})
    public String getCardNumber() {
        return cardNumber;
    }

    @SuppressWarnings({"WeakerAccess"})
    public String getBatchID() {
        return batchID;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public double getValue() {
        return value;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getDateLoaded() {
        return dateLoaded;
    }

    @Deprecated
    public User getUsedByUser() {
        return usedByUser;
    }

    public UserDetails userDetails() {
        // Only valid once a user is set; on an unused card usedByUser is null and this throws
        // NullPointerException.
        return usedByUser.toUserDetails();
    }

    @SuppressWarnings({"WeakerAccess"})
    public void setUsedByUser(User usedByUser) {
        this.usedByUser = usedByUser;
    }

    public Date getDateUsed() {
        return dateUsed;
    }

    public void setDateUsed(Date dateUsed) {
        this.dateUsed = dateUsed;
    }

    public TopUpCard(String cardNumber, String batchID, double value, Date expiryDate, Date dateLoaded) {
        // Sets the id to 0; equals and hashCode ignore the id, so such a card still compares by
        // content.
        this(0L, cardNumber, batchID, value, expiryDate, dateLoaded);
    }

    public TopUpCard(long id, String cardNumber, String batchID, double value, Date expiryDate, Date dateLoaded) {
        this.id = id;
        this.cardNumber=cardNumber;
        this.batchID=batchID;
        this.value=value;
        this.expiryDate=expiryDate;
        this.dateLoaded=dateLoaded;
    }

    public boolean isExpired() {
        return isExpired(new Date());
    }
    
    // the card counts as expired from the start of its expiry day
    boolean isExpired(Date now) {
        // MILLISECOND is not cleared, so the cut-off is midnight plus the expiry time's
        // milliseconds. The comparison is strict: a now exactly at the cut-off is not expired. A
        // null expiry date makes this throw.
        Calendar c = Calendar.getInstance();
        c.setTime(getExpiryDate());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime().before(now);
    }

    public void expireCard() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // truncate returns a new Calendar at 00:00:00 today, hence the reassignment, and
        // subtracting one second gives 23:59:59 yesterday. isExpired then cuts that back to 00:00
        // yesterday, which is before now, so the card counts as expired immediately.
        c = DateUtils.truncate(c, Calendar.DATE);
        c.add(Calendar.SECOND, -1);
        expiryDate = c.getTime();
    }

    public boolean isUsed() {
        // Only the user decides this; dateUsed is not consulted.
        return this.usedByUser != null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopUpCard topUpCard)) {
            return false;
        }

        // The id is left out but the mutable expiry and usage fields are included. So two cards
        // that differ only by id are equal, and the setters change both equality and the hash
        // below.
        return new EqualsBuilder()
                .append(cardNumber, topUpCard.cardNumber)
                .append(batchID, topUpCard.batchID)
                .append(value, topUpCard.value)
                .append(expiryDate, topUpCard.expiryDate)
                .append(dateLoaded, topUpCard.dateLoaded)
                .append(usedByUser, topUpCard.usedByUser)
                .append(dateUsed, topUpCard.dateUsed)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(cardNumber)
                .append(batchID)
                .append(value)
                .append(expiryDate)
                .append(dateLoaded)
                .append(usedByUser)
                .append(dateUsed)
                .toHashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cardNumber", cardNumber)
                .add("batchID", batchID)
                .add("value", value)
                .add("expiryDate", expiryDate)
                .add("dateLoaded", dateLoaded)
                .add("usedByUser", usedByUser)
                .add("dateUsed", dateUsed)
                .toString();
    }

}
