/*
 * Expires or deletes a batch of top-up cards, for users with the card-management right. A caller
 * first invokes selectBatchToExpire or selectBatchToDelete. Each fills the batch dropdown from the
 * card manager's batch ids, records the action and activates this page. Rendering with a blank
 * action redirects to the card list instead. On submit, the stored action decides which manager
 * call runs on the chosen batch. A status message is queued on the TopUpCardList page, which is
 * then activated.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopUpCardBatchOperation extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(TopUpCardBatchOperation.class);

    // Interface fields
    public abstract TopUpCardManager getTopUpCardManager();

    public abstract IPropertySelectionModel getBatchModel();

    public abstract void setBatchModel(final IPropertySelectionModel model);

    /**
     * Holds ACTION_EXPIRE or ACTION_DELETE once a select method has run; blank before that.
     */
    public abstract String getAction();

    public abstract void setAction(final String action);

    public abstract String getBatchID();

    public abstract String getSelectedButton();

    public static final String ACTION_EXPIRE = "ACTION_EXPIRE";
    public static final String ACTION_DELETE = "ACTION_DELETE";

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanManageCards);
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle:
    // ---------------------------------------------------------------------------------------

    public void pageBeginRender(final PageEvent event) {
        // Without an action there is nothing to do here, so go back to the card list
        if (StringUtils.isBlank(getAction())) {
            WebUtils.redirectToPage(event.getRequestCycle(), "TopUpCardList");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Buttons:
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the internal action to expire
     */
    public void selectBatchToExpire() {
        // The dropdown model is filled before activation so the batch list has options when the
        // page renders.
        this.setupBatchModel();
        this.setAction(ACTION_EXPIRE);
        this.getRequestCycle().activate(this);
    }

    /**
     * Sets the internal action to delete
     */
    public void selectBatchToDelete() {
        this.setupBatchModel();
        this.setAction(ACTION_DELETE);
        this.getRequestCycle().activate(this);
    }

    // ---------------------------------------------------------------------------------------
    // Utility Methods
    // ---------------------------------------------------------------------------------------

    private void setupBatchModel() {
        final List<String> batchIDs = getTopUpCardManager().getBatchIDs();
        // Copies the manager's batch ids in list order into the array that the selection model
        // needs.
        final String[] arr = batchIDs.toArray(new String[0]);
        setBatchModel(new StringPropertySelectionModel(arr));
    }

    public boolean isDeleteAction() {
        // Assumes an action is set; a null action makes equals throw NullPointerException.
        return this.getAction().equals(ACTION_DELETE);
    }

    public boolean isExpireAction() {
        return this.getAction().equals(ACTION_EXPIRE);
    }

    // ---------------------------------------------------------------------------------------
    // Form Submissions:
    // ---------------------------------------------------------------------------------------

    /**
     * Capturing a form submit
     */
    public void formSubmit(final IRequestCycle cycle) {

        // Fetched up front because every branch, including cancel, ends on the card list page.
        final TopUpCardList TopUpCardListPage = (TopUpCardList) cycle.getPage("TopUpCardList");

        // Check if we clicked cancel
        if ("CANCEL".equals(this.getSelectedButton())) {
            // Cancel leaves the batch untouched and only reports that the operation was cancelled.
            TopUpCardListPage.addStatusMessage(getMessage("MSG_OPERATION_CANCELED"));
        } else {
            // Check which operation we have
            if (this.getAction().equals(ACTION_EXPIRE)) {
                logger.debug("Performing expire action on batch" + getBatchID());
                this.getTopUpCardManager().expireBatch(this.getBatchID());
                // The status message is added only after the manager call returns, so an exception
                // from expireBatch skips both the message and the activation.
                TopUpCardListPage.addStatusMessage(format("MSG_BATCH_EXPIRED", this.getBatchID()));
            } else if (this.getAction().equals(ACTION_DELETE)) {
                logger.debug("Performing delete action on batch" + getBatchID());
                this.getTopUpCardManager().deleteBatch(this.getBatchID());
                TopUpCardListPage.addStatusMessage(format("MSG_BATCH_DELETED", this.getBatchID()));
            } else {
                logger.error("Invalid batch operation mode");
            }
        }

        // Reached after cancel, after either operation and after an unknown action, so control
        // always returns to the list unless a manager call throws.
        cycle.activate(TopUpCardListPage);
    }
}
