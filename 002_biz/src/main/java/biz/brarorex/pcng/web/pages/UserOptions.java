/*
 * Tapestry page where the logged-in user changes their own card PIN, their primary or secondary
 * card/ID number, and their internal password, each option switched on or off by configuration.
 * pageBeginRender loads the User from the visit's user name and, on normal renders, clears the PIN
 * fields and copies the session's unique ID into the page. The three listener methods later
 * compare the posted copy of that ID with the session through validateUniqueSessionID before
 * changing anything. Each listener validates its input, changes the User, persists it with
 * UserManager.saveUser and reports through status or error messages. Card number changes are also
 * limited per day through two user attributes.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class UserOptions extends BasePaperCutPage implements
        PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(UserOptions.class);

    public static final String PAGE_NAME = UserOptions.class.getSimpleName();
    
    /**
     * Null until pageBeginRender loads it from the visit's user name; canChangePassword checks for
     * null before using it.
     */
    @Nullable
    abstract public User getUser();
    abstract public void setUser(User user);
    
    /**
     * Filled from the session on render and posted back with the form, so a submit whose value
     * differs from the current session's ID is rejected.
     */
    abstract public String getUniqueID();
    abstract public void setUniqueID(String uniqueID);   
	
	abstract public String getPassword();
	abstract public void setPassword(String password);
	

	abstract public String getPasswordVerify();
	abstract public void setPasswordVerify(String passwordVerify);

    
    abstract public String getNewCardIDNumber();
    abstract public void setNewCardIDNumber(String newCardIDNumber);

    abstract public String getNewCardIDNumberVerify();
    abstract public void setNewCardIDNumberVerify(String newCardIDNumberVerify);

    abstract public String getNewCardPin();
    abstract public void setNewCardPin(String newCardPin);

    abstract public String getNewCardPinVerify();
    abstract public void setNewCardPinVerify(String newCardPinVerify);
    
    abstract public UserManager getUserManager();
    abstract public InternalUserManager getInternalUserManager();
    abstract public ApplicationLogManager getApplicationLogManager();
    abstract public InternalPasswordEncoder getPasswordEncoder();

    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    /**
     * Runs on both the initial render and the rewind of a submit, so the steps guarded by
     * isRewinding happen only when the page is drawn.
     */
    public void pageBeginRender(PageEvent event) {
    	
    	// The user is looked up only when none is held, so a User already set on the page is kept.
    	if(this.getUser() == null) {
    		String userName = ((Visit) super.getVisit()).getUserName();
        
            this.setUser(getUserManager().getUser(userName));    		
    	}    	

        // On the original request, reset the new PIN so that null values
        // display in the fields, even if previous values were posted
        if (!getRequestCycle().isRewinding()) {
        	setNewCardPin(null);
            setNewCardPinVerify(null);
        }

        // Set the hidden session ID value when rendering (not on rewind)
        if (!getRequestCycle().isRewinding()) {
        	// Only set on render; during rewind the posted value is left in place, so
        	// validateUniqueSessionID can compare it with the session.
        	setUniqueID(super.getPaperCutVisit().getSessionUniqueID());
        }
        
    }
    

    /**
     * Checks run in a fixed order: session ID, the config flag, PIN validity, then the match with
     * the verify field. A PIN that is too short fails on length even when both fields agree. The
     * too-short message is formatted with the fixed value 4 rather than a configured length.
     */
    public void changeCardPin(IRequestCycle cycle) {
        if(!validateUniqueSessionID()) {
            return;
        }
        if(!this.canChangeCardPin()) {
            return;
        }
        CardPinValidity valid = ExtDeviceUtils.checkPinValidity(getNewCardPin());
        if (valid == CardPinValidity.DIGITS_ONLY) {
            addErrorMessage(getMessage("pin-digits-only"));
            return;
        } else if (valid == CardPinValidity.TOO_SHORT) {
            addErrorMessage(format("pin-too-short", 4));
            return;
        } else if (!getNewCardPin().equals(getNewCardPinVerify())) {
            addErrorMessage(getMessage("pins-dont-match"));
            return;
        }        
        // The PIN is passed to the User exactly as entered; only saveUser persists it.
        getUser().setCardPin(getNewCardPin());
        getUserManager().saveUser(getUser());
        addStatusMessage(getMessage("success"));
        final String userName = ((Visit) super.getVisit()).getUserName();
        logger.info("User '" + userName + "' updated their card/ID PIN.");
    }
    
    public String getChangeCardIDButtonLabel() {
    	
    	if(this.canAutoGenerateCardIDNumber()) {
    		return getMessages().getMessage("generate-card-number");
    	}
    	
    	return getMessages().getMessage("change-card-number");
    }
    
    
    /**
     * Rejects the change past the daily limit, picks the number (generated or typed), checks a
     * typed number for uniqueness and minimum length, writes it to the primary or secondary slot,
     * then updates the daily counter and saves once.
     */
    public void changeCardIDNumber(IRequestCycle cycle) {

        if(!validateUniqueSessionID()) {
            return;
        }
    	
    	if(!this.canChangeCardIDNumber()) {
    		return;
    	}

        final String userName = ((Visit) super.getVisit()).getUserName();

        Calendar now = Calendar.getInstance();        
    	//Check to see how many times user has changed ID number today                
    	int numChangedCardNumber = getUser().getAttributes().getInteger("num-times-user-changed-card-number-today", 0);
    	
		// Null when the user has never changed their number. Then cardNumberChangedTime keeps the
		// current time from getInstance, so the same-day test further down is true and the stored
		// count (default 0) is not reset.
		Date cardNumberLastChangedDate = getUser().getAttributes().getDate("user-change-card-number-time", null);
		
		Calendar cardNumberChangedTime = Calendar.getInstance();
		
		if(cardNumberLastChangedDate != null) {
			cardNumberChangedTime.setTime(cardNumberLastChangedDate);
			
			if(DateUtils.isSameDay(now, cardNumberChangedTime)) {
			    // Limit defaults to 3. With a stored count of 3 and a last change today, the
			    // request is refused. If the last change was on an earlier day, this test is
			    // skipped, and the count is later reset to 0 and stored as 1.
			    if(numChangedCardNumber >= getConfigManager().getInteger("user.can-change-card-id.num-times-per-day", 3)) {
					addErrorMessage(getMessage("card-number-changed-too-many-times"));
					return;
				}
			}			
		}
    	
    	
    	//Check card number for autogenerate
    	String newCardNumber = null;
    	
    	if(this.canAutoGenerateCardIDNumber()) {
    		// The generated length comes from user.auto-generate-card-id.length.
    		newCardNumber = getUserManager().generateUniqueCardIDNumber(getConfigManager().getInteger("user.auto-generate-card-id.length"));
    	} else {
    		newCardNumber = getNewCardIDNumber();
    	}
    	
    	String newCardNumberForLogging = newCardNumber;
		
		if(newCardNumberForLogging != null && !getConfigManager().getBoolean("user.card-id-is-visible")) {
			// The regex "." matches any character, so "12345" becomes "*****"; only the log copy
			// is masked, not the stored number.
			newCardNumberForLogging = newCardNumberForLogging.replaceAll(".", "*");
		}    	
        // These checks look at the typed field, not at newCardNumber, and are skipped when that
        // field is blank. The uniqueness test runs before the length test, so a duplicate short
        // number reports non-unique.
        if(StringUtils.isNotBlank(getNewCardIDNumber())) {
    		if (!getUserManager().isCardNumberUnique(userName, getNewCardIDNumber())) {
        		addErrorMessage(getMessage("card-number-is-not-unique"));
        		getApplicationLogManager().logWarn(this.getClass(), "UserOptions.card-number-is-not-unique", new String[] {userName, newCardNumberForLogging});
        		return;            
        	} else if(getNewCardIDNumber().length() < getConfigManager().getInteger("user.card-id-min-length")) { 
        		addErrorMessage(format("card-number-too-short", getConfigManager().getInteger("user.card-id-min-length")));
        		return;
        	}        	
        }
    	
        // A type of "SECONDARY", in any case, writes card number 2; any other value, including the
        // default "PRIMARY", writes the main card number.
        if(StringUtils.isNotBlank(getCardIDNumberType()) && getCardIDNumberType().equalsIgnoreCase("SECONDARY")) { 
            getUser().setCardNumber2(newCardNumber);        
			logger.info("User '" + userName + "' updated their Secondary card/ID number.");
		} else { 
            getUser().setCardNumber(newCardNumber);
			logger.info("User '" + userName + "' updated their Primary card/ID number.");
		}
        
        
        // The application log receives the masked number whenever card IDs are configured as not
        // visible.
        getApplicationLogManager().logInfo(this.getClass(), "UserOptions.card-number-changed", new String[] {userName, newCardNumberForLogging});
        
        //Store date user last changed card number today
		getUser().getAttributes().setDate("user-change-card-number-time", new Date());
		
		//Reset the count if the last change was not today
		if(!DateUtils.isSameDay(now, cardNumberChangedTime)) {
			// A last change on another day starts the count again, so this change is stored as 1.
			numChangedCardNumber = 0;
		}
		
		//Increment the count
		getUser().getAttributes().setInteger("num-times-user-changed-card-number-today", (numChangedCardNumber + 1));
		
		// One save persists the new number together with both rate-limit attributes.
		getUserManager().saveUser(getUser());
		
        addStatusMessage(getMessage("success-change-card-number"));
        // Cleared so the old entry is not shown again after a successful change.
        setNewCardIDNumber(null);    	
    }

	/**
	 * Checks run in this order: form validation errors, session ID, match with the verify field,
	 * then minimum length. The password is stored only as an encoded value in the
	 * internal-password attribute.
	 */
	public void changePassword(IRequestCycle cycle) {
		
		ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}
		
        if(!validateUniqueSessionID()) {
            return;
        }		
		
		if (!StringUtils.equals(getPassword(), getPasswordVerify())) {
			
            // Records the error against the verify field in the delegate, then shows it as the
            // page error.
            delegate.setFormComponent((IFormComponent) getComponent("inputPasswordVerify"));
            delegate.record(getMessage("error-passwords-dont-match"), ValidationConstraint.CONSISTENCY);
			
			addErrorMessage(delegate.getFirstError().toString());
			return;
			
		} else {

			int minLength = getMinPasswordLength();
			
			if ((getPassword().length() < minLength)) {
				logger.error("Failed to self-change password, minimum length should be {}", minLength);
				
	            delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
	            delegate.record(getMessages().format("error-password-too-short", minLength), ValidationConstraint.CONSISTENCY);			
				
				addErrorMessage(getMessages().format("error-password-too-short", minLength));
				return;
			}
			
		    // the user's ID is used as the salt
		    final String password = getPassword();
		    // The salt is the user's numeric ID as text: ID 42 gives "42".
		    final String salt = String.valueOf(getUser().getId());
		    
		    final String encodedPassword = getPasswordEncoder().encode(salt, password);
			getUser().getAttributes().setString("internal-password", encodedPassword);
			getUserManager().saveUser(getUser());
	        addStatusMessage(getMessage("update-password-success"));
	        
			logger.info("User '" + getUser().getUserName() + "' updated their password.");			
		}
		
		// Reached only on success, since every error branch returns first.
		setPassword(null);
		setPasswordVerify(null);
		
	}        
    
    /**
     * Compares the unique ID held in the session with the value posted back from the page. Used by
     * all three change listeners, not only the PIN change, although the message mentions the PIN.
     */
    private boolean validateUniqueSessionID() {
        if(!StringUtils.equals(super.getPaperCutVisit().getSessionUniqueID(), this.getUniqueID())) {
            addErrorMessage("Invalid attempt to change PIN.");
            return false;
        }       
        return true;
    }
    
    
    public boolean canChangeCardPin() {
        return getConfigManager().getBoolean("user.can-change-card-pin");
    }
    
    /**
     * Defaults to "PRIMARY" when not configured.
     */
    public String getCardIDNumberType(){
		return getConfigManager().getString("user.can-change-card-id-type", "PRIMARY");
    }
    
    public boolean canAutoGenerateCardIDNumber() {
    	return getConfigManager().getBoolean("user.can-only-auto-generate-card-id");
    }
    
    /**
     * Picks the slot with the same SECONDARY rule that changeCardIDNumber uses, so the page shows
     * the number it would replace.
     */
    public String getCurrentCardIDNumber(){
			
		if(StringUtils.isNotBlank(getCardIDNumberType()) && getCardIDNumberType().equalsIgnoreCase("SECONDARY")) {
			return getUser().getCardNumber2();
		}
		
		return getUser().getCardNumber();
    }
    
    /**
     * Uses the configured label for the chosen slot, prefixed with the "change" message. It falls
     * back to the generic header when that label is blank.
     */
    public String getCardIDNumberHeaderMsg(){
    	if(getCardIDNumberType().equalsIgnoreCase("SECONDARY")) {
    		if(StringUtils.isNotBlank(getConfigManager().getString("user.edit-card-no-2-msg"))){
    			return getMessage("change")+ " " + getConfigManager().getString("user.edit-card-no-2-msg");
        	} else { 
        		return getMessage("change-card-number-header");
        	}
    		
    	} else {
    		if(StringUtils.isNotBlank(getConfigManager().getString("user.edit-card-no-1-msg"))){
    			return getMessage("change")+ " " + getConfigManager().getString("user.edit-card-no-1-msg");
    		} else {
    			return getMessage("change-card-number-header");
    		}
	    }
    }
    
    public boolean canChangeCardIDNumber() {
    	return getConfigManager().getBoolean("user.can-change-card-id");
    }
    
    public boolean canViewEmailAddress() {
        return false;
    }    
    
	/**
	 * All three must hold: a loaded user, an internal account, and the
	 * internal-users.user-can-change-password setting.
	 */
	public boolean canChangePassword() {
		final User u = this.getUser();
		return u != null && u.isInternal() && getConfigManager().getBoolean("internal-users.user-can-change-password");
	}    
	
	
	/**
	 * The minimum length is looked up for this specific existing user.
	 */
	public int getMinPasswordLength() {
		
		final User user = this.getUser();
		
        return getInternalUserManager().getMinPasswordLengthForExistingUser(user);
	}    
}
