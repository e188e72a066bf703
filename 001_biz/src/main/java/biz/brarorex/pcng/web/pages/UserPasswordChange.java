/*
 * Lets a holder of the CanChangeUserPassword right set a new password for another user, as long as
 * that user exists and is internal. activate loads the user by ID and either opens this page with
 * the ID stored or sends the request to UserList. changePassword repeats that check on submit,
 * validates the two entries and stores the encoded password. After a successful change, control
 * passes to the UserDetails page for the same user.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a page for changing the password of an internal user
 */
public abstract class UserPasswordChange extends BasePaperCutPage {

    private static final Logger logger = LoggerFactory.getLogger(UserPasswordChange.class);

    /**
     * Only the ID is kept on the page; each method reloads the user from the user manager by this
     * ID.
     */
    public abstract long getUserId();

    public abstract void setUserId(long value);

    public abstract String getPassword();

    public abstract void setPassword(String value);

    public abstract String getPasswordVerify();

    public abstract void setPasswordVerify(String value);

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract UserManager getUserManager();

    public abstract InternalUserManager getInternalUserManager();

    public abstract InternalPasswordEncoder getPasswordEncoder();

    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanChangeUserPassword);
    }

    /**
     * Activates this page for the given user, or the user list if that user's password can't be changed.
     *
     * @param userId the ID of the user to edit
     */
    public void activate(long userId) {
        User user = getUserManager().getUserById(userId);
        // A null (missing) user or a user that is not internal leads to UserList instead of this
        // page.
        if(!canChangePassword(user)) {
            getRequestCycle().activate("UserList");
            return;
        }
        setUserId(userId);
        getRequestCycle().activate(this);
    }
    
    public void changePassword(IRequestCycle cycle) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        User user = getUserManager().getUserById(getUserId());
        // Rechecked on submit with a fresh lookup, so a user that no longer exists or is no longer
        // internal still leads to UserList.
        if(!canChangePassword(user)) {
            getRequestCycle().activate("UserList");
            return;
        }
       
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        
        final int minPassLength = getInternalUserManager().getMinPasswordLengthForExistingUser(user);
        // The length test runs before the match test and covers both entries. With a minimum of 8,
        // entries of 10 and 6 characters fail here on length, not on mismatch.
        if(getPassword().length() < minPassLength || getPasswordVerify().length() < minPassLength) {
            delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
            delegate.record(getMessages().format("error-password-too-short", minPassLength),
                            ValidationConstraint.CONSISTENCY);
            addErrorMessage(getMessages().format("error-password-too-short", minPassLength));
            return;
        }

        if (!StringUtils.equals(getPassword(), getPasswordVerify())) {
            delegate.setFormComponent((IFormComponent) getComponent("inputPasswordVerify"));
            delegate.record(getMessage("error-passwords-dont-match"), ValidationConstraint.CONSISTENCY);
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Encoded with the user's ID string as the first argument, the same call UserOptions makes
        // for a self-change.
        String encodedPassword = getPasswordEncoder().encode(String.valueOf(user.getId()), getPassword());
        user.getAttributes().setString("internal-password", encodedPassword);

        logger.info("Password for internal user '{}' updated by admin:{}", user.getUserName(),
            ((Visit) getVisit()).getUserName());
        // The inputs are cleared and the logs written before control moves to the UserDetails page
        // for the edited user.
        setPassword(null);
        setPasswordVerify(null);
        addStatusMessage(getMessage("password-updated"));
        // The log key depends on isInternal; the acting user's name from the visit is passed as
        // the last argument.
        getApplicationLogManager().logInfo(getClass(),
                                           user.isInternal() ? "UserPasswordChange.changed-password"
                                                            : "UserPasswordChange.changed-password-external",
                                           user.getUserName(), getPaperCutVisit().getUserName());
        ((UserDetails) cycle.getPage("UserDetails")).editUser(getUserId());
    }

    /**
     * Shows "Full Name (username)" when a full name is set, for example "Print Admin (padmin)",
     * and otherwise the bare username.
     */
    public String getUserDisplayName() {
        User user = getUserManager().getUserById(getUserId());
        return StringUtils.isNotBlank(user.getFullName()) ? user.getFullName() + " (" + user.getUserName() + ")"
                                                          : user.getUserName();
    }
    
    /**
     * Shared rule for activate and changePassword: the user must exist and be internal.
     */
    private boolean canChangePassword(@Nullable User user) {
        return user != null && user.isInternal();
    }
}
