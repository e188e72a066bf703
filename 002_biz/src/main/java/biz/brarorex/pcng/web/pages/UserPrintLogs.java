/*
 * Page for the logged-in user's own print logs, holding the User that matches the visit's user
 * name. pageBeginRender reloads that User when none is held or when the held one has a different
 * name (compared without case), so the page never keeps another account's User.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserPrintLogs extends BasePaperCutPage implements
		PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(UserPrintLogs.class);
	
    abstract public User getUser();
    abstract public void setUser(User user);

    abstract public UserManager getUserManager();

    public String getUserName() {
    	return ((Visit) super.getVisit()).getUserName();
    }

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}


	/**
	 * Runs on render and on rewind, with the same reload rule both times.
	 */
	public void pageBeginRender(PageEvent event) {
    	
		final String userName = getUserName();
		
    	if(this.getUser() == null || !this.getUser().getUserName().equalsIgnoreCase(userName)) {
    		
            if (logger.isDebugEnabled()) {
            	logger.debug("fetching user information for user: " + userName);
            }    		
        
            final User u = getUserManager().getUser(userName);
            this.setUser(u);    		
    	}
	    
	}

    
}
