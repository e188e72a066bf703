/*
 * Holds the shared state of usage-log entities: when a usage happened and the day it counts under,
 * the user and account it belongs to, its charged and standard cost, and whether it was allowed
 * and fully refunded. Subclasses inherit the JPA mapping through @MappedSuperclass, and getters
 * marked @Transient are left out of it. Only the two cost setters validate input.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.util.Date;

@MappedSuperclass
public abstract class AbstractUsageLog extends DomainBase implements UsageLog {

    private static final long serialVersionUID = -9003011576207375608L;

    private Date _usageDate;
    private Date _usageDay;
    private User _usedByUser;
    /**
     * User and account are set independently, so nothing here checks that they belong together,
     * and both start null.
     */
    private Account _associatedWithAccount;
    private double _usageCost;
    private double _standardUsageCost;
    /**
     * Both flags start false until a setter changes them.
     */
    private boolean _usageAllowed;
    private boolean _fullyRefunded;

    @Override
    public Date getUsageDate() {
        return _usageDate;
    }

    @Override
    public void setUsageDate(Date usageDate) {
        _usageDate = usageDate;
    }

    @Override
    public Date getUsageDay() {
        return _usageDay;
    }

    @Override
    public void setUsageDay(Date usageDay) {
        _usageDay = usageDay;
    }

    @Override
    @Transient
    public User getUsedByUser() {
        return _usedByUser;
    }

    @Override
    public void setUsedByUser(User usedByUser) {
        _usedByUser = usedByUser;
    }

    @Override
    public double getUsageCost() {
        return _usageCost;
    }

    @Override
    public void setUsageCost(double usageCost) {
        // Zero is accepted, while -0.01 throws DomainException before assignment, so the earlier
        // cost stays in place.
        if (usageCost < 0d) {
            throw new DomainException("Usage cost cannot be negative");
        }
        _usageCost = usageCost;
    }

    @Transient
    public double getStandardUsageCost() {
        return _standardUsageCost;
    }

    public void setStandardUsageCost(double standardUsageCost) {
        // Negative values throw and leave the stored standard cost unchanged.
        if (standardUsageCost < 0d) {
            throw new DomainException("Standard usage cost cannot be negative");
        }
        _standardUsageCost = standardUsageCost;
    }

    @Transient
    public boolean isUsageAllowed() {
        return _usageAllowed;
    }

    public void setUsageAllowed(boolean usageAllowed) {
        _usageAllowed = usageAllowed;
    }

    @Override
    @Transient
    public Account getAssociatedWithAccount() {
        return _associatedWithAccount;
    }

    @Override
    public void setAssociatedWithAccount(Account associatedWithAccount) {
        _associatedWithAccount = associatedWithAccount;
    }

    @Transient
    public boolean isFullyRefunded() {
        return _fullyRefunded;
    }

    public void setFullyRefunded(boolean fullyRefunded) {
        _fullyRefunded = fullyRefunded;
    }
}
