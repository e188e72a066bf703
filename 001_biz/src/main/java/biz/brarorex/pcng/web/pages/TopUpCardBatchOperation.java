/*
 * Drives a two-step page for expiring or deleting a batch of top-up cards. selectBatchToExpire or
 * selectBatchToDelete must be called first: each fills the batch selection model from the
 * manager's batch IDs, records the action and activates the page. A render with no recorded action
 * redirects to the card list. formSubmit then either cancels or applies the recorded action to the
 * chosen batch ID, posts the result as a status message on the TopUpCardList page and activates
 * that page.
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

/**
 * Used to {@link biz.brarorex.pcng.service.TopUpCardManager#expireBatch(java.lang.String) expire} or
 * {@link biz.brarorex.pcng.service.TopUpCardManager#deleteBatch(java.lang.String) delete} a batch of top up cards.
 * 
 */
public abstract class TopUpCardBatchOperation extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(TopUpCardBatchOperation.class);

    /**
     * Stored through setAction and compared in formSubmit and the is...Action helpers to decide
     * which manager call runs.
     */
    public static final String ACTION_EXPIRE = "ACTION_EXPIRE";
    public static final String ACTION_DELETE = "ACTION_DELETE";

    public abstract TopUpCardManager getTopUpCardManager();

    public abstract void setBatchModel(IPropertySelectionModel model);

    public abstract IPropertySelectionModel getBatchModel();

    public abstract void setAction(String action);

    public abstract String getAction();

    public abstract String getBatchID();

    public abstract String getSelectedButton();

    /** Required for access to management functions. */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanManageCards);
    }

    public void pageBeginRender(PageEvent event) {
        // A blank action means the page was reached without either select method, so the user is
        // sent back to the card list.
        if (StringUtils.isBlank(getAction())) {
            WebUtils.redirectToPage(event.getRequestCycle(), "TopUpCardList");
        }
    }

    public void selectBatchToExpire() {
        setupBatchModel();
        setAction(ACTION_EXPIRE);
        getRequestCycle().activate(this);
    }

    public void selectBatchToDelete() {
        setupBatchModel();
        setAction(ACTION_DELETE);
        getRequestCycle().activate(this);
    }

    private void setupBatchModel() {
        List<String> batchIDs = getTopUpCardManager().getBatchIDs();
        // The batch IDs are copied in the manager's order into the array form that
        // StringPropertySelectionModel takes.
        String[] arr = batchIDs.toArray(new String[batchIDs.size()]);
        setBatchModel(new StringPropertySelectionModel(arr));
    }

    public boolean isDeleteAction() {
        // Template switches that compare the stored action with the two constants.
        return getAction().equals(ACTION_DELETE);
    }

    public boolean isExpireAction() {
        return getAction().equals(ACTION_EXPIRE);
    }

    public void formSubmit(IRequestCycle cycle) {
        TopUpCardList page = (TopUpCardList) cycle.getPage("TopUpCardList");

        // Cancel is checked first, so nothing is expired or deleted when it is pressed, whatever
        // the action.
        if ("CANCEL".equals(getSelectedButton())) {
            page.addStatusMessage(getMessage("MSG_OPERATION_CANCELED"));
        } else if (getAction().equals(ACTION_EXPIRE)) {
            logger.debug("Performing expire action on batch{}", this.getBatchID());
            getTopUpCardManager().expireBatch(this.getBatchID());
            // The localized message is formatted with the batch ID so the list page names the
            // batch affected.
            page.addStatusMessage(format("MSG_BATCH_EXPIRED", getBatchID()));
        } else if (getAction().equals(ACTION_DELETE)) {
            logger.debug("Performing delete action on batch{}", this.getBatchID());
            getTopUpCardManager().deleteBatch(this.getBatchID());
            page.addStatusMessage(format("MSG_BATCH_DELETED", getBatchID()));
        } else {
            // An unknown action changes nothing but still falls through to return to the list
            // page.
            logger.error("Invalid batch operation mode");
        }

        // Every branch ends on the list page, which shows the status message added above.
        cycle.activate(page);
    }
}
