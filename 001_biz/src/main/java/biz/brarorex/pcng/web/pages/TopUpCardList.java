/*
 * Backs the admin page that lists, filters, reports on and expires top-up cards. The filter
 * properties are abstract page accessors. loadFilter turns them into a TopUpCardFilter, which the
 * inner table model uses for counting and paging and which the report parameters also carry, so
 * the screen and the report show the same cards. The table model caches its row count until the
 * next page fetch resets it. Every action listener first checks the CanManageCards right and only
 * then calls the card manager or the batch operation page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.card.TopUpCard;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.TopUpCardManager;

import com.papercut.server.lang.service.ServiceException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows admins to search for, add and remove the top-up cards.
 */
public abstract class TopUpCardList extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(TopUpCardList.class);

    /**
     * Created together with the page object, so its cached row count stays in place between
     * renders of this instance until getCurrentPageRows resets it.
     */
    private final IBasicTableModel _tableModel = new CardListTableModel();

    public static final String PAGE_NAME = "TopUpCardList";

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessCardsSection);
    }

    public abstract TopUpCardManager getTopUpCardManager();

    public abstract Date getFilterMaxDate();

    public abstract void setFilterMaxDate(Date maxDate);

    public abstract Date getFilterMinDate();

    public abstract void setFilterMinDate(Date minDate);

    public abstract String getFilterUserName();

    public abstract void setFilterUserName(String userName);

    public abstract IPropertySelectionModel getBatchModel();

    public abstract String getFilterBatchID();

    public abstract void setFilterBatchID(String batchID);

    public abstract String getFilterCardNumber();

    public abstract void setFilterCardNumber(String cardNumber);

    public abstract boolean getFilterHideUnused();

    public abstract void setFilterHideUnused(boolean hideUnused);

    public abstract boolean getFilterHideExpired();

    public abstract void setFilterHideExpired(boolean hideExpired);

    public abstract void setBatchModel(IPropertySelectionModel model);

    public abstract Map<String, Boolean> getSelectMap();

    public abstract void setSelectMap(Map<String, Boolean> selectMap);

    public void pageBeginRender(PageEvent event) {
        // Runs before each render, so the batch dropdown exists before the template reads
        // getBatchModel.
        setupBatchModel();
    }

    /**
     * Use the batches from any TopUpCard to populate the batch selection filter.
     */
    private void setupBatchModel() {
        // The manager is queried only while no model is set, so batch IDs are loaded once per
        // model rather than on every render.
        if (getBatchModel() == null) {
            List<String> batchIDs = getTopUpCardManager().getBatchIDs();
            //add an empty entry for none selected
            batchIDs.addFirst("");
            String arr[] = batchIDs.toArray(new String[0]);
            setBatchModel(new StringPropertySelectionModel(arr));
        }
    }

    /**
     * Resets every filter field that getFilterApplied inspects, so that method returns false
     * afterwards. The selection map and the batch model are left untouched.
     */
    public void clearFilter(IRequestCycle cycle) {
        setFilterMaxDate(null);
        setFilterMinDate(null);
        setFilterUserName(null);
        setFilterBatchID(null);
        setFilterHideExpired(false);
        setFilterHideUnused(false);
        setFilterCardNumber(null);
    }

    /**
     * Returns true if any filter has been selected
     *
     * @return true if a filter has been entered
     */
    public boolean getFilterApplied() {
        // it would probably be nicer to do this using reflection
        if (getFilterMinDate() != null) {
            return true;
        }
        if (getFilterMaxDate() != null) {
            return true;
        }
        // Text filters count only when isNotBlank, which is the same test loadFilter uses, so a
        // whitespace-only entry neither shows as applied nor narrows the query.
        if (StringUtils.isNotBlank(getFilterUserName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterCardNumber())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterBatchID())) {
            return true;
        }
        if (getFilterHideExpired()) {
            return true;
        }
        return getFilterHideUnused();
    }

    public DataParams getTopUpCardReportDataParams() {
        // Requires the page template to contain a Table component with id "table". The report
        // takes its sort settings from that component.
        Table table = (Table) getComponent("table");

        DataParams dataParams = new DataParams();
        dataParams.getSortParams(table);
        // Uses the same filter as the on-screen list, so the report matches what is displayed.
        dataParams.setParam("filter", loadFilter());

        return dataParams;
    }

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    public String formatDateUsed(Date date) {
        // A null used date means the card was never redeemed.
        if (date == null) {
            return getMessage("NOT_USED");
        }
        return formatDateTime(date);
    }

    public String formatExpiryDate(TopUpCard card) {
        String dateString = formatDate(card.getExpiryDate());
        // USED takes precedence over EXPIRED, so a redeemed card whose expiry date has passed
        // still shows USED. The date string is formatted before either check.
        if (card.isUsed()) {
            return getMessage("USED");
        }
        if (card.isExpired()) {
            return format("EXPIRED", dateString);
        }
        return dateString;
    }

    public void importCards(IRequestCycle cycle) {
        // The page itself only needs CanAccessCardsSection. Each action that changes cards repeats
        // this CanManageCards check and stops with a warning when it fails.
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanManageCards)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        TopUpCardImport page = (TopUpCardImport) cycle.getPage("TopUpCardImport");
        cycle.activate(page);
    }

    public void expireBatch(IRequestCycle cycle) {
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanManageCards)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        TopUpCardBatchOperation page = (TopUpCardBatchOperation) cycle.getPage("TopUpCardBatchOperation");
        page.selectBatchToExpire();
    }

    public void deleteBatch(IRequestCycle cycle) {
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanManageCards)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        TopUpCardBatchOperation page = (TopUpCardBatchOperation) cycle.getPage("TopUpCardBatchOperation");
        page.selectBatchToDelete();
    }

    public void deleteAllUsedCards(IRequestCycle cycle) {
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanManageCards)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        // Acts on all used cards and ignores the current filter.
        getTopUpCardManager().deleteAllUsedCards();
        addStatusMessage(getMessage("MSG_DELETE_ALL_USED_CARDS"));
    }

    public void deleteAllExpiredCards(IRequestCycle cycle) {
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanManageCards)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        getTopUpCardManager().deleteAllExpiredCards();
        addStatusMessage(getMessage("MSG_DELETE_ALL_EXPIRED_CARDS"));
    }


    /**
     * @return Card Wizard download URL
     */
    public String getWizardDownloadURL() {
        return "/content/downloads/card-wizard-setup.exe";
    }

    public void selectSubmit(IRequestCycle cycle) {
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanManageCards)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        // Only entries whose value is true are expired. A ServiceException on one card does not
        // stop the rest of the loop.
        for (String cardNumber : getSelectMap().keySet()) {
            if (getSelectMap().get(cardNumber)) {
                logger.debug("Expiring card: {}", cardNumber);
                try {
                    getTopUpCardManager().expireCard(cardNumber);
                } catch (ServiceException se) {
                    // if the user hasn't seen any previous warning, display this one, otherwise skip it
                    if (getPaperCutVisit().getWarningMessages().isEmpty()) {
                        addWarningMessage(se.getMessage());
                    }
                }
            }
        }
        // Emptied after processing so that checked boxes don't carry over into the next submit.
        getSelectMap().clear();
    }

    private TopUpCardFilter loadFilter() {
        TopUpCardFilter f = new TopUpCardFilter();
        if (StringUtils.isNotBlank(getFilterBatchID())) {
            f.setBatchID(getFilterBatchID());
        }
        if (StringUtils.isNotBlank(getFilterUserName())) {
            // Wrapped in % on both sides for a substring match, so "smith" becomes "%smith%".
            f.setLikeUsedByUser("%" + getFilterUserName() + "%");
        }
        if (StringUtils.isNotBlank(getFilterCardNumber())) {
            f.setLikeCardNumber("%" + getFilterCardNumber() + "%");
        }
        // Dates are copied even when null, unlike the text filters, which are left unset when
        // blank.
        f.setMaxDateUsed(getFilterMaxDate());
        f.setMinDateUsed(getFilterMinDate());
        // "Hide unused" is expressed as requiring used = TRUE, and "hide expired" as requiring
        // expired = FALSE. An unchecked box leaves the field unset, so it places no constraint.
        if (getFilterHideUnused()) {
            f.setUsed(Boolean.TRUE);
        }
        if (getFilterHideExpired()) {
            f.setExpired(Boolean.FALSE);
        }
        return f;
    }

    private class CardListTableModel implements IBasicTableModel {

        /**
         * -1 marks the count as not yet computed.
         */
        private int _recordCount = -1;

        /* (non-Javadoc)
         * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            if (_recordCount < 0) {
                // Computed lazily with the current filter and reused until getCurrentPageRows
                // clears it.
                _recordCount = getTopUpCardManager().countTopUpCards(loadFilter());
            }
            return _recordCount;
        }

        /* (non-Javadoc)
         * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getCurrentPageRows(
         * int, int, org.apache.tapestry.contrib.table.model.ITableColumn, boolean)
         */
        public Iterator<TopUpCard> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn,
                boolean bSortOrder) {

            // A null sort column is passed on as null to the manager.
            String sortColumn = (objSortColumn == null) ? null : objSortColumn.getColumnName();
            // the count will change now that a filter has been set
            _recordCount = -1;
            // Each call builds a fresh filter, so paging always reflects the filter values as they
            // are now.
            return getTopUpCardManager()
                    .findTopUpCards(loadFilter(), nFirst, nPageSize, sortColumn, bSortOrder)
                    .iterator();

        }

    }

}
