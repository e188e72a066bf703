/*
 * Imports a top-up card definition file from an upload form. On submit, cancel goes straight back
 * to the card list. Otherwise the uploaded stream is passed to the card manager. A successful
 * import queues the manager's message on TopUpCardList, nulls that page's batch model and
 * activates it. A failed import or an exception stays on this page as an error message.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.TopUpCardManager;

import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.IUploadFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopUpCardImport extends BasePaperCutPage {

    private static final Logger logger = LoggerFactory.getLogger(TopUpCardImport.class);

    // Service abstractions
    public abstract TopUpCardManager getTopUpCardManager();

    public abstract String getSelectedButton();

    /**
     * Bound by the form through setFile; formSubmit reads its stream, so it must be set for any
     * non-cancel submit.
     */
    private IUploadFile _file;

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanManageCards);
    }

    public IUploadFile getFile() {
        return this._file;
    }

    public void setFile(final IUploadFile file) {
        this._file = file;
    }

    // ---------------------------------------------------------------------------------------
    // Form submission handler for TopUp Card import:
    // ---------------------------------------------------------------------------------------

    /**
     * Processing file upload
     */
    public void formSubmit(final IRequestCycle cycle) {

        // Check if we clicked cancel
        if ("CANCEL".equals(this.getSelectedButton())) {
            final TopUpCardList page = (TopUpCardList) cycle.getPage("TopUpCardList");
            cycle.activate(page);
            return;
        }

        logger.debug("processing TopUp Card file upload form submit");
        // try-with-resources closes the upload stream whether the import succeeds, reports failure
        // or throws.
        try (InputStream fis = this.getFile().getStream()) {
            final TopUpCardManager.ImportResponse response = getTopUpCardManager().importCardDefinitionFile(fis);
            if (response.isSuccess()) {
                final TopUpCardList page = (TopUpCardList) cycle.getPage("TopUpCardList");
                page.addStatusMessage(response.getMessage());
                // Done only on success; a failed import leaves the list page's batch model as it
                // was.
                page.setBatchModel(null);
                cycle.activate(page);
            } else {
                // No page is activated here, so the request stays on this upload page with the
                // error shown.
                this.addErrorMessage(response.getMessage());
            }
        } catch (final ServiceException e) {
            // A service failure is logged at debug and an IOException at error; both show the
            // exception message on this page.
            logger.debug("Failed to load TopUp Cards with error: ", e);
            this.addErrorMessage(e.getMessage());
        } catch (final IOException e) {
            logger.error("Failed to read TopUp Card file with error: ", e);
            this.addErrorMessage(e.getMessage());
        }
    }
}
