package com.papercut.device.web.session;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * The user logged in to a device through the device web pages. There is one instance per HTTP
 * session; singletons reach it through a class-based proxy.
 */
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UserSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private long deviceId;
    @Nullable
    private String username;
    @Nullable
    private String fullName;
    private boolean guestLogin;
    private boolean releaseAllEnabled;
    private boolean homeButtonEnabled;
    @Nullable
    private SharedAccount personalAccount;
    @Nullable
    private SharedAccount defaultSharedAccount;
    /**
     * The shared account the user selected; {@code null} charges the personal account.
     */
    @Nullable
    private SharedAccount sharedAccount;
    @Nullable
    private CommonScanJob<?> scanJob;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final long deviceId) {
        this.deviceId = deviceId;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    public void setUsername(@Nullable final String username) {
        this.username = username;
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    public void setFullName(@Nullable final String fullName) {
        this.fullName = fullName;
    }

    public boolean isLoggedIn() {
        return username != null;
    }

    public boolean isGuestLogin() {
        return guestLogin;
    }

    public void setGuestLogin(final boolean guestLogin) {
        this.guestLogin = guestLogin;
    }

    public boolean isReleaseAllEnabled() {
        return releaseAllEnabled;
    }

    public void setReleaseAllEnabled(final boolean releaseAllEnabled) {
        this.releaseAllEnabled = releaseAllEnabled;
    }

    public boolean isHomeButtonEnabled() {
        return homeButtonEnabled;
    }

    public void setHomeButtonEnabled(final boolean homeButtonEnabled) {
        this.homeButtonEnabled = homeButtonEnabled;
    }

    @Nullable
    public SharedAccount getPersonalAccount() {
        return personalAccount;
    }

    public void setPersonalAccount(@Nullable final SharedAccount personalAccount) {
        this.personalAccount = personalAccount;
    }

    @Nullable
    public SharedAccount getDefaultSharedAccount() {
        return defaultSharedAccount;
    }

    public void setDefaultSharedAccount(@Nullable final SharedAccount defaultSharedAccount) {
        this.defaultSharedAccount = defaultSharedAccount;
    }

    @Nullable
    public SharedAccount getSharedAccount() {
        return sharedAccount;
    }

    public void setSharedAccount(@Nullable final SharedAccount sharedAccount) {
        this.sharedAccount = sharedAccount;
    }

    /**
     * The id of the selected shared account, or {@code null} when the personal account is charged
     * (nothing selected, or the personal account, whose id is negative).
     */
    @Nullable
    public Long getSharedAccountId() {
        return sharedAccount == null || sharedAccount.getAccountId() < 0 ? null : sharedAccount.getAccountId();
    }

    public Optional<CommonScanJob<?>> getScanJob() {
        return Optional.ofNullable(scanJob);
    }

    public void setScanJob(@Nullable final CommonScanJob<?> scanJob) {
        this.scanJob = scanJob;
    }

    /**
     * Forgets the logged-in user.
     */
    public void clear() {
        deepCopyFrom(new UserSession());
    }

    /**
     * A detached copy (not a proxy) holding the same values.
     */
    public UserSession deepCopy() {
        UserSession copy = new UserSession();
        copy.deepCopyFrom(this);
        return copy;
    }

    /**
     * Replaces every value of this session with the values of the other one.
     */
    public void deepCopyFrom(final UserSession other) {
        // read through the getters, so that a proxy passed in gives its target's values
        this.deviceId = other.getDeviceId();
        this.username = other.getUsername();
        this.fullName = other.getFullName();
        this.guestLogin = other.isGuestLogin();
        this.releaseAllEnabled = other.isReleaseAllEnabled();
        this.homeButtonEnabled = other.isHomeButtonEnabled();
        this.personalAccount = other.getPersonalAccount();
        this.defaultSharedAccount = other.getDefaultSharedAccount();
        this.sharedAccount = other.getSharedAccount();
        this.scanJob = other.getScanJob().orElse(null);
    }

    @Override
    public String toString() {
        return "UserSession{deviceId=" + deviceId + ", username=" + username + ", guestLogin=" + guestLogin
                + ", sharedAccountId=" + getSharedAccountId() + ", scanJob=" + scanJob + "}";
    }
}
