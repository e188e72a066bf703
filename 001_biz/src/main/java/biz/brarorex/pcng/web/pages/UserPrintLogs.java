/*
 * Shows print logs to a registered user. On each render it keeps the page's user property in step
 * with the user name held in the session's Visit, reloading from UserManager only when no user is
 * stored or the stored user has a different name.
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

public abstract class UserPrintLogs
    extends BasePaperCutPage
    implements PageRenderListener
{

    private static final Logger logger = LoggerFactory.getLogger(UserPrintLogs.class);

    public abstract User getUser();

    public abstract void setUser(User user);

    /**
     * @inject
     */
    public abstract UserManager getUserManager();

    public String getUserName() {
    // The session visit is cast to Visit, so it must be of that type.
    return ((Visit)getVisit()).getUserName();
    }
    
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageBeginRender(PageEvent event)
    {
        String userName = getUserName();

        // The name check ignores case, and a reload happens when the page holds another user's
        // record, for example after a different login.
        if (getUser() == null || !getUser().getUserName().equalsIgnoreCase(userName)) {

            // fetch the relevant user information
            if (logger.isDebugEnabled()) {
                logger.debug("fetching user information for user: {}", userName);
            }
            final User u = getUserManager().getUser(userName);

            // initialise the page state
            setUser(u);
        }
    }
}
