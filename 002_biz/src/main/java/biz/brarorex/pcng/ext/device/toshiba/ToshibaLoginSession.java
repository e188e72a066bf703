/*
 * Holds the mutable state of one user's login on one device. Identity fields are fixed at
 * construction, the login and logout timestamps sit in AtomicLongs, and the rest covers account
 * selection, card association and screen lock flags, quota, comment and invoicing status. Some
 * accessors are synchronized on the instance and others are not, so only the synchronized ones
 * share a lock with each other and with toString. getLoggedInTimeSecs combines the two timestamps
 * into an elapsed login duration.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaAdminClient;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ToshibaLoginSession {
    private final long deviceId;

    private final String userName;

    private final String cardNumber;

    // a soap logged in user ID.
    private String soapUserId = null;

    private String selectedSharedAccountName;

    private String ewbVersion;

    private Long selectedSharedAccountId;

    /**
     * Set to the current time by the constructor; setLoggedInTime can overwrite it later.
     */
    private AtomicLong loggedInTime = new AtomicLong(0L);

    /**
     * Zero means no logout has been recorded yet. toString shows a logout time only when this
     * value is positive, and getLoggedInTimeSecs uses it only when it is later than the login
     * time.
     */
    private AtomicLong loggedOutTime = new AtomicLong(0L);

    private boolean cardAssociationCompleted;

    private boolean cardPinPending;

    private boolean homePageVisited;

    private boolean lockedScreen;

    /**
     * Paired with lockedScreen; the two are written together only by setLockedScreen.
     */
    private ToshibaAdminClient lockedScreenAdminClient;

    private double quota;

    private String comment;

    private boolean invoiced;

    private String deviceSessionId;

    private boolean unrestricted;

    private ToshibaPermissions permissions;

    /**
     * deviceId, userName and cardNumber are final, and the login clock starts here from the
     * current system time.
     */
    public ToshibaLoginSession(long deviceId, String userName, String cardNumber, boolean cardPinPending,
            ToshibaPermissions permissions) {
        this.deviceId = deviceId;
        this.userName = userName;
        this.cardNumber = cardNumber;
        this.loggedInTime.set(System.currentTimeMillis());
        this.cardPinPending = cardPinPending;
        this.permissions = permissions;
    }

    public ToshibaPermissions getPermissions() {
        return permissions;
    }

    @Nullable
    public String getDeviceSessionId() {
        return deviceSessionId;
    }

    public void setDeviceSessionId(@Nullable String deviceSessionId) {
        this.deviceSessionId = deviceSessionId;
    }

    public boolean isCardPinPending() {
        return cardPinPending;
    }

    public void setCardPinPending(boolean cardPinPending) {
        this.cardPinPending = cardPinPending;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSoapUserId() {
        return soapUserId;
    }

    public void setSoapUserId(String soapUserId) {
        this.soapUserId = soapUserId;
    }

    /**
     * Matches the user name "unknown_card" ignoring case, so "UNKNOWN_CARD" also counts; a null
     * user name never matches.
     */
    public boolean isSpecialUserForCardAssociation() {
        return StringUtils.equalsIgnoreCase(userName, "unknown_card");
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public long getLoggedInTime() {
        return loggedInTime.get();
    }

    public void setLoggedInTime(long loggedInTime) {
        this.loggedInTime.set(loggedInTime);
    }

    public synchronized String getSelectedSharedAccountName() {
        return selectedSharedAccountName;
    }

    public synchronized void setSelectedSharedAccountName(String selectedSharedAccountName) {
        this.selectedSharedAccountName = selectedSharedAccountName;
    }

    @Nullable
    public synchronized Long getSelectedSharedAccountId() {
        return selectedSharedAccountId;
    }

    public synchronized void setSelectedSharedAccountId(Long selectedSharedAccountId) {
        this.selectedSharedAccountId = selectedSharedAccountId;
    }

    public void setLoggedOutTime(long loggedOutTime) {
        this.loggedOutTime.set(loggedOutTime);
    }

    /**
     * Uses the logout time as the end only when it is after the login time, otherwise the current
     * time, then truncates to whole seconds. For example, login at 1,000 ms and logout at 61,500
     * ms give 60; with no logout recorded, the value keeps growing while the session lasts.
     */
    public synchronized long getLoggedInTimeSecs() {
        long loggedOutTime = this.loggedOutTime.get();
        long loggedInTime = this.loggedInTime.get();
        long end = loggedOutTime > loggedInTime ? loggedOutTime : System.currentTimeMillis();
        return (end - loggedInTime) / 1000;
    }

    public synchronized boolean isCardAssociationCompleted() {
        return cardAssociationCompleted;
    }

    public synchronized void setCardAssociationCompleted(boolean cardAssociationCompleted) {
        this.cardAssociationCompleted = cardAssociationCompleted;
    }

    public synchronized boolean isHomePageVisited() {
        return homePageVisited;
    }

    public synchronized void setHomePageVisited(boolean homePageVisited) {
        this.homePageVisited = homePageVisited;
    }

    /**
     * The flag and its admin client are replaced in one call under the instance lock, so no
     * synchronized getter runs between the two assignments.
     */
    public synchronized void setLockedScreen(boolean lockedScreen, ToshibaAdminClient lockedScreenAdminClient) {
        this.lockedScreen = lockedScreen;
        this.lockedScreenAdminClient = lockedScreenAdminClient;
    }

    public synchronized ToshibaAdminClient getLockedScreenAdminClient() {
        return lockedScreenAdminClient;
    }

    public synchronized boolean isLockedScreen() {
        return lockedScreen;
    }

    public synchronized void setEwbVersion(String ewbVersion) {
        this.ewbVersion = ewbVersion;
    }

    public synchronized String getEwbVersion() {
        return ewbVersion;
    }

    public synchronized double getQuota() {
        return quota;
    }

    public synchronized void setQuota(double quota) {
        this.quota = quota;
    }

    public boolean isUnrestricted() {
        return unrestricted;
    }

    public void setUnrestricted(boolean unrestricted) {
        this.unrestricted = unrestricted;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    public void setInvoiced(boolean invoiced) {
        this.invoiced = invoiced;
    }

    /**
     * Card number, SOAP user id, shared account name and comment appear only when not blank, the
     * shared account id only when set, and the logout time only when positive; every other field
     * shown here is always appended.
     */
    @Override
    public synchronized String toString() {
        ToStringBuilder sb = ObjectUtils.createToStringBuilder(this).append("devId", deviceId).append("user", userName);

        if (StringUtils.isNotBlank(cardNumber)) {
            sb.append("card", cardNumber);
        }

        if (StringUtils.isNotBlank(soapUserId)) {
            sb.append("soapUserId", soapUserId);
        }

        sb.append("card-association-complete", cardAssociationCompleted);
        sb.append("homePageVisited", homePageVisited);

        if (selectedSharedAccountId != null) {
            sb.append("sharedAcctId", selectedSharedAccountId);
        }

        if (StringUtils.isNotBlank(selectedSharedAccountName)) {
            sb.append("sharedAcctName", selectedSharedAccountName);
        }

        sb.append("loginTime", new Date(loggedInTime.get()));
        long loggedOutTime = this.loggedOutTime.get();
        if (loggedOutTime > 0L) {
            sb.append("logoutTime", new Date(loggedOutTime));
        }

        if (StringUtils.isNotBlank(comment)) {
            sb.append("comment", comment);
        }

        sb.append("invoiced", invoiced);

        return sb.toString();
    }
}
