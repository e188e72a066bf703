/*
 * Shows the outcome of internal user creation on the page's first render. While a bulk user
 * creation is in progress it shows an error; otherwise it shows a one-time created message when a
 * user object is set. Only staff with the create-internal-users right may open the page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserOperationState;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class CreateInternalUser extends BasePaperCutPage implements PageRenderListener {

    public abstract User getUser();

    public abstract void setUser(User v);

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract NotificationManager getNotificationManager();

    public abstract UserOperationState getUserOperationState();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanCreateInternalUsers);
    }

    public void pageBeginRender(PageEvent event) {
        // Rewinding replays a submitted form, so messages are added only on the render pass.
        if (!getRequestCycle().isRewinding()) { // only do on initial render cycle
            if (getUserOperationState().isBulkUserCreationInProgress()) {
                // There is some issue that prevents this type of user creation... let the staff member know.
                addErrorMessage(getMessages().getMessage("no-create-while-sync-in-progress"));
            } else {
                // Clearing the user after the message means a later render does not report the
                // same creation again.
                if (getUser() != null) {
                    addStatusMessage(getMessage("user-created"));
                    setUser(null);
                }
            }
        }
    }

}
