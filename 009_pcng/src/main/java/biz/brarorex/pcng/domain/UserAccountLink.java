/*
 * Join entity that links one user to one account, with audit data from its base class. Two links
 * are equal when their user and their account are each equal, whatever their ids. This lets the
 * link sets on the user and account sides treat a repeated pairing as one entry.
 */
package biz.brarorex.pcng.domain;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class UserAccountLink extends AuditableBase {

    private User _user;

    private Account _account;

    /** Constructors */
    public UserAccountLink() {
        // no-op
    }

    public UserAccountLink(User user,
            Account account) {
        setUser(user);
        setAccount(account);
    }

    @Override
    public long getId() {
        return super.getId();
    }

    public User getUser() {
        return _user;
    }

    public void setUser(User user) {
        _user = user;
    }

    public Account getAccount() {
        return _account;
    }

    public void setAccount(Account account) {
        _account = account;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserAccountLink)) {
            return false;
        }
        
        if (obj == null) {
            return false;
        }
        UserAccountLink rhs = (UserAccountLink) obj;
        // Ids are not compared, so a link that has not been saved yet equals a saved link with the
        // same user and account.
        return new EqualsBuilder().append(_user, rhs._user).append(_account, rhs._account).isEquals();
        
    }

    @Override
    public int hashCode() {
        final int seed1 = 91;
        final int seed2 = 125;
        // Hashes the same two fields that equals compares. Changing either field, or the user's
        // name, while the link sits in a HashSet makes it hard to find there.
        return new HashCodeBuilder(seed1, seed2).append(_user).append(_account).toHashCode();
    }
    
    @Override
    public String toString() {
        // Shows the account's display name, or null when no account is set yet (for example on a
        // link from the no-arg constructor).
        return (createToStringBuilder()
                .append("id", 
                        getId())
                .append("account", 
                        _account == null ? null : _account.getDisplayName())
                .append("user", 
                        _user)
                .append("createdDate", 
                        getCreatedDate())).toString();
    }

}
