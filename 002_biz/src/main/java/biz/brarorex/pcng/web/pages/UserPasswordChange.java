/*
 * Admin page for setting a new password on an internal user picked by ID. activate shows the page
 * only when that user exists and is internal; otherwise it goes to UserList. changePassword
 * reloads the user from the stored ID and repeats that check. It then validates length and match,
 * sets the salted encoded password, logs the change and passes control to the UserDetails page for
 * the same user. Only the user ID is kept as page state, so the User is looked up again in each
 * method that needs it.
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

abstract public class UserPasswordChange extends BasePaperCutPage {

    private static final Logger logger = LoggerFactory.getLogger(UserDetails.class);

    abstract public long getUserId();

    abstract public void setUserId(long userId);

    abstract public String getPassword();
    abstract public void setPassword(String password);
    
    abstract public String getPasswordVerify();
    abstract public void setPasswordVerify(String passwordVerify);

    abstract public ApplicationLogManager getApplicationLogManager();
    abstract public UserManager getUserManager();
    abstract public InternalUserManager getInternalUserManager();
    abstract public InternalPasswordEncoder getPasswordEncoder();
    
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanChangeUserPassword);
    }    

    /**
     * Entry point from other pages: the ID is stored only when the user may be changed.
     */
    public void activate(long userId) {
    
        User u = getUserManager().getUserById(userId);
        if (!canChangePassword(u)) {
            getRequestCycle().activate("UserList");
        } else {
            setUserId(userId);
            getRequestCycle().activate(this); 
        }
    }

	public void changePassword(IRequestCycle cycle) {

		ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
		
		User u = getUserManager().getUserById(this.getUserId());
		
        // Repeated on submit because the user is loaded again here from the stored ID.
        if (!canChangePassword(u)) {
            getRequestCycle().activate("UserList");
            return;
        }		

		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}
		
		final int minPassLength = getInternalUserManager().getMinPasswordLengthForExistingUser(u);
		
		// Both fields are checked for length before they are compared. With a minimum of 8, "abc"
		// in both fields gives the too-short error even though they match.
		if ((getPassword().length() < minPassLength) || (getPasswordVerify().length() < minPassLength)) {

	        delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
	        delegate.record(getMessages().format("error-password-too-short", minPassLength), ValidationConstraint.CONSISTENCY);			
			
			addErrorMessage(getMessages().format("error-password-too-short", minPassLength));
			return;
		}
		
		if (!StringUtils.equals(getPassword(), getPasswordVerify())) {
			
            delegate.setFormComponent((IFormComponent) getComponent("inputPasswordVerify"));
            delegate.record(getMessage("error-passwords-dont-match"), ValidationConstraint.CONSISTENCY);
			
			addErrorMessage(delegate.getFirstError().toString());
			return;
			
		} else {
		    // the user's ID is used as the salt
		    final String password = getPassword();
		    // The user's numeric ID, as text, is the salt, as on the self-service options page.
		    final String salt = String.valueOf(u.getId());
		    
		    final String encodedPassword = getPasswordEncoder().encode(salt, password);
			u.getAttributes().setString("internal-password", encodedPassword);
        
	    	logger.info("Password for internal user '{}' updated by admin:{}", u.getUserName(), ((Visit) super.getVisit()).getUserName());
	    	
		    setPassword(null);
		    setPasswordVerify(null);
        
		    addStatusMessage(getMessage("password-updated"));
		    
            // The message key depends on whether the user is internal; the changed user's name and
            // the acting admin's name are logged.
            getApplicationLogManager().logInfo(this.getClass(), 
            		u.isInternal() ? "UserPasswordChange.changed-password" : "UserPasswordChange.changed-password-external", new String[] {u.getUserName(), getPaperCutVisit().getUserName()});
            
		    // On success, control passes to UserDetails opened for the same user ID.
		    UserDetails userDetails = (UserDetails) cycle.getPage("UserDetails");
		    userDetails.editUser(getUserId());	    	
		}
		
	}
	
    /**
     * Shows "Full Name (username)" when a full name is set, and only the user name otherwise.
     */
    public String getUserDisplayName() {
        User user = getUserManager().getUserById(getUserId());
        return (StringUtils.isNotBlank(user.getFullName())) ? user.getFullName() + " (" + user.getUserName() + ")" : user.getUserName(); 
    } 
    
    private boolean canChangePassword(@Nullable User user) {
        return user != null && user.isInternal();
    }

}
