/*
 * Lets an administrator view and change the admin access rights and access limits stored on one
 * user or one group. An external caller sets the target's id and type through editAdminRights,
 * which activates the page. pageBeginRender then checks that the target exists, sets up the form
 * models and, outside a form rewind, reads its stored attributes into the abstract page
 * properties. On submit, saveAdmin writes those properties back to the user's or group's
 * attributes and saves it through the matching manager. The printer and device limits are each
 * held as a three-way PrinterAccessType, and pairs of boolean accessors let the form read and pick
 * one mode at a time.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class AdminRightsEdit extends BasePaperCutPage implements PageRenderListener {

    private static final Log logger                           = LogFactory.getLog(AdminRightsEdit.class);

    /**
     * Tapestry implements these abstract accessors as page properties. saveAdmin compares
     * getSelectedButton with "CANCEL" and "OK" to decide whether to save and whether to leave the
     * page.
     */
    public abstract String getSelectedButton();

    /**
     * Compared case-insensitively with "USER" and "GROUP". Any value other than "USER" takes the
     * group branch when loading, saving and formatting the name.
     */
    public abstract String getType();

    public abstract void setType(String type);

    public abstract long getAdminId();

    public abstract void setAdminId(long adminId);

    public abstract void setLimitAccessToGroup(String limitAccessToGroup);

    public abstract String getLimitAccessToGroup();

    public abstract String getLimitAccessToWebCashier();

    public abstract void setLimitAccessToWebCashier(String optionLabel);

    public abstract String getLimitPrinterAccessToPrinterGroup();

    public abstract void setLimitPrinterAccessToPrinterGroup(String limitPrinterAccessToPrinterGroup);

    public abstract String getLimitDeviceAccessToPrinterGroup();

    public abstract void setLimitDeviceAccessToPrinterGroup(String limitDeviceAccessToPrinterGroup);

    /**
     * Keyed by every admin permission from AccessRight.getAllAdminPermissions. Each value holds
     * one checkbox state, filled by buildSelectableRightsList.
     */
    public abstract Map<AccessRight, SelectableRightHolder> getRightsHolder();

    public abstract void setRightsHolder(Map<AccessRight, SelectableRightHolder> rightsHolder);

    public abstract List<SelectablePrinter> getLimitPrinterAccessToList();

    public abstract void setLimitPrinterAccessToList(List<SelectablePrinter> limitPrinterAccessToList);

    public abstract void setLimitDeviceAccessToList(List<SelectablePrinter> limitDeviceAccessToList);

    /**
     * May be null before pageBeginRender runs, which replaces null with an empty list.
     */
    @Nullable
    public abstract List<SelectablePrinter> getLimitDeviceAccessToList();

    public abstract PrinterAccessType getDeviceAccessType();

    public abstract void setDeviceAccessType(PrinterAccessType printerAccessType);

    public abstract PrinterAccessType getPrinterAccessType();

    public abstract void setPrinterAccessType(PrinterAccessType printerAccessType);

    public abstract IPropertySelectionModel getLimitAccessWebCashierModel();

    public abstract void setLimitAccessWebCashierModel(IPropertySelectionModel model);

    public abstract PrinterManager getPrinterManager();

    public abstract GroupManager getGroupManager();

    public abstract UserManager getUserManager();

    /**
     * Returns a list holding only CanAccessAdminRightsSection, as the rights this page reports
     * through the base page hook.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessAdminRightsSection);
    }

    /**
     * Entry point from other pages. The id and type must be set before activation, because
     * pageBeginRender reads both to pick and load the target.
     */
    public void editAdminRights(long id, String type) {
        setAdminId(id);
        setType(type);
        getRequestCycle().activate(this);
    }

    /**
     * Runs before each render, including the rewind of a submitted form, so each step here must be
     * harmless to repeat.
     */
    @Override
    public void pageBeginRender(PageEvent event) {
        // When the id no longer matches a user or group, this logs, queues an error message and
        // redirects to AdminRightsList. It then returns so nothing below reads a missing record.
        if (getType().equalsIgnoreCase("USER")) {
            User u = getUserManager().getUserById(getAdminId());
            if (u == null) {
                logger.error("No user found with id: " + getAdminId());
                addErrorMessage("No user found with id: " + getAdminId());
                WebUtils.redirectToPage(event.getRequestCycle(), "AdminRightsList");
                return;
            }
        }
        else if (getType().equalsIgnoreCase("GROUP")) {
            Group g = getGroupManager().getGroupById(getAdminId());
            if (g == null) {
                logger.error("No group found with id: " + getAdminId());
                addErrorMessage("No group found with id: " + getAdminId());
                WebUtils.redirectToPage(event.getRequestCycle(), "AdminRightsList");
                return;
            }
        }

        // Built only while null, so the three option values BOTH, CREDIT and DEBIT keep the same
        // model across renders. Their labels come from the page messages.
        if (getLimitAccessWebCashierModel() == null) {
            setLimitAccessWebCashierModel(new ValueAndLabelSelectionModel(
                            new String[] { "BOTH", "CREDIT", "DEBIT" }, new String[] {
                                            getMessage("both-web-cashier-functions"),
                                            getMessage("only-credit"),
                                            getMessage("only-debit") }));
        }

        // Empty lists make sure the printer and device list components always have a list to bind
        // to, even when the stored limit is not a printer list.
        if (getLimitPrinterAccessToList() == null) {
            setLimitPrinterAccessToList(new ArrayList<SelectablePrinter>());
        }

        if (getLimitDeviceAccessToList() == null) {
            setLimitDeviceAccessToList(new ArrayList<SelectablePrinter>());
        }

        // During a rewind the form is applying submitted values, so loading the stored attributes
        // here would overwrite the user's edits before saveAdmin reads them.
        if (!getRequestCycle().isRewinding()) {
            if (getType().equalsIgnoreCase("USER")) {
                loadAdminRightsForUser();
            }
            else {
                loadAdminRightsForGroup();
            }
        }
    }

    /**
     * Builds the heading for the edited target. A user shows as the user name, with the full name
     * in brackets when it is non-empty, for example "jsmith (John Smith)". A group goes through
     * formatGroupName.
     */
    public String formatAdminName() {
        String title = "";
        if (getType().equalsIgnoreCase("USER")) {
            User u = getUserManager().getUserById(getAdminId());
            title = u.getUserName();
            if (u.getFullName().length() > 0) {
                title += " (" + u.getFullName() + ")";
            }
        }
        else {
            Group g = getGroupManager().getGroupById(getAdminId());
            title = formatGroupName(g.getGroupName());
        }
        return title;
    }

    /**
     * Passes the group's locale-aware display name into the "group-name" message pattern.
     */
    public String formatGroupName(String groupName) {
        return format("group-name", Group.getDisplayName(groupName, getLocale()));
    }

    /**
     * Copies one user's stored admin settings into the page properties. It fills the rights
     * checkboxes, the user-group limit, the web cashier mode, and the printer and device limit
     * modes with their values.
     */
    private void loadAdminRightsForUser() {
        User u = getUserManager().getUserById(getAdminId());
        Map<AccessRight, SelectableRightHolder> rightsHolder = buildSelectableRightsList(u);
        setRightsHolder(rightsHolder);

        // A blank stored value is shown as the all-users choice. saveAdminUser turns a name that
        // Group.isAllUsersGroupName accepts back into an empty string, so the two methods
        // round-trip.
        String limitGroup = u.getAttributes().getString("admin-limit-user-access-to-group", "");
        if (StringUtils.isBlank(limitGroup)) {
            limitGroup = "!!All Users!!";
        }
        setLimitAccessToGroup(limitGroup);

        // The cashier mode comes from the two section rights. Both selected gives BOTH, only
        // deposit gives CREDIT, and only purchase gives DEBIT. When neither is selected, the
        // property is left as it was.
        SelectableRightHolder creditSection = rightsHolder.get(AccessRight.CanAccessWebCashierDepositSection);
        SelectableRightHolder debitSection = rightsHolder.get(AccessRight.CanAccessWebCashierPurchaseSection);
        if (creditSection.isSelected() && debitSection.isSelected()) {
            setLimitAccessToWebCashier("BOTH");
        }
        else if (creditSection.isSelected()) {
            setLimitAccessToWebCashier("CREDIT");
        }
        else if (debitSection.isSelected()) {
            setLimitAccessToWebCashier("DEBIT");
        }

        // The stored value has three shapes. "group:NAME" limits to a printer group. A comma list
        // of ids limits to those printers. Blank means no limit. Each shape picks one
        // PrinterAccessType.
        String limitAcccessToPrinters = u.getAttributes().getLongString("admin-limit-access-to-printers", "");
        if (StringUtils.startsWith(limitAcccessToPrinters, "group:")) {
            setLimitPrinterAccessToPrinterGroupEnabled(true);
            // StringUtils.remove strips every occurrence of "group:", not only the prefix. For
            // example, "group:Lab" gives "Lab".
            String printerGroupName = StringUtils.remove(limitAcccessToPrinters, "group:");
            setLimitPrinterAccessToPrinterGroup(printerGroupName);
        }
        else if (StringUtils.isNotBlank(limitAcccessToPrinters)) {
            setLimitPrinterAccessToListEnabled(true);
            List<SelectablePrinter> selectedPrinters = new ArrayList<>();
            // The separator allows spaces around commas. For example, "12, 15 ,x" splits into
            // "12", "15" and "x". The first two become selected printers, and "x" fails
            // Long.valueOf and is skipped.
            for (String id : limitAcccessToPrinters.split("\\s*,\\s*")) {
                if (!StringUtils.isBlank(id)) {
                    try {
                        selectedPrinters.add(new SelectablePrinter(Long.valueOf(id), true));
                    }
                    catch (NumberFormatException e) {
                        // Skip ids that are not numbers
                    }
                }
            }
            setLimitPrinterAccessToList(selectedPrinters);
        }
        else {
            setLimitPrinterAccessDisabled(true);
        }

        // Device limits use the same three shapes and parsing as printer limits, but are stored
        // under their own attribute and access type.
        String limitAcccessToDevices = u.getAttributes().getLongString("admin-limit-access-to-devices", "");
        if (StringUtils.startsWith(limitAcccessToDevices, "group:")) {
            setLimitDeviceAccessToPrinterGroupEnabled(true);
            String printerGroupName = StringUtils.remove(limitAcccessToDevices, "group:");
            setLimitDeviceAccessToPrinterGroup(printerGroupName);
        }
        else if (StringUtils.isNotBlank(limitAcccessToDevices)) {
            setLimitDeviceAccessToListEnabled(true);
            List<SelectablePrinter> selectedDevices = new ArrayList<>();
            for (String id : limitAcccessToDevices.split("\\s*,\\s*")) {
                if (!StringUtils.isBlank(id)) {
                    try {
                        selectedDevices.add(new SelectablePrinter(Long.valueOf(id), true));
                    }
                    catch (NumberFormatException e) {
                        // Skip ids that are not numbers
                    }
                }
            }
            setLimitDeviceAccessToList(selectedDevices);
        }
        else {
            setLimitDeviceAccessDisabled(true);
        }

    }

    /**
     * Same loading steps as loadAdminRightsForUser, but reads the attributes of the group with the
     * current id. Note that its rights string is read with getLongString.
     */
    private void loadAdminRightsForGroup() {
        Group g = getGroupManager().getGroupById(getAdminId());
        Map<AccessRight, SelectableRightHolder> rightsHolder = buildSelectableRightsList(g);
        setRightsHolder(rightsHolder);

        String limitGroup = g.getAttributes().getString("admin-limit-user-access-to-group", "");
        if (StringUtils.isBlank(limitGroup)) {
            limitGroup = "!!All Users!!";
        }
        setLimitAccessToGroup(limitGroup);

        // Uses the same cashier mapping as for users. Neither right selected leaves the property
        // unchanged.
        SelectableRightHolder creditSection = rightsHolder.get(AccessRight.CanAccessWebCashierDepositSection);
        SelectableRightHolder debitSection = rightsHolder.get(AccessRight.CanAccessWebCashierPurchaseSection);
        if (creditSection.isSelected() && debitSection.isSelected()) {
            setLimitAccessToWebCashier("BOTH");
        }
        else if (creditSection.isSelected()) {
            setLimitAccessToWebCashier("CREDIT");
        }
        else if (debitSection.isSelected()) {
            setLimitAccessToWebCashier("DEBIT");
        }

        // "group:NAME" selects printer-group mode, a non-blank id list selects list mode, and
        // blank selects no limit.
        String limitAcccessToPrinters = g.getAttributes().getLongString("admin-limit-access-to-printers", "");
        if (StringUtils.startsWith(limitAcccessToPrinters, "group:")) {
            setLimitPrinterAccessToPrinterGroupEnabled(true);
            String printerGroupName = StringUtils.remove(limitAcccessToPrinters, "group:");
            setLimitPrinterAccessToPrinterGroup(printerGroupName);
        }
        else if (StringUtils.isNotBlank(limitAcccessToPrinters)) {
            setLimitPrinterAccessToListEnabled(true);
            List<SelectablePrinter> selectedPrinters = new ArrayList<>();
            for (String id : limitAcccessToPrinters.split("\\s*,\\s*")) {
                if (!StringUtils.isBlank(id)) {
                    try {
                        selectedPrinters.add(new SelectablePrinter(Long.valueOf(id), true));
                    }
                    catch (NumberFormatException e) {
                        // Skip ids that are not numbers
                    }
                }
            }
            setLimitPrinterAccessToList(selectedPrinters);
        }
        else {
            setLimitPrinterAccessDisabled(true);
        }

        // Device limits are parsed the same way as printer limits here.
        String limitAcccessToDevices = g.getAttributes().getLongString("admin-limit-access-to-devices", "");
        if (StringUtils.startsWith(limitAcccessToDevices, "group:")) {
            setLimitDeviceAccessToPrinterGroupEnabled(true);
            String printerGroupName = StringUtils.remove(limitAcccessToDevices, "group:");
            setLimitDeviceAccessToPrinterGroup(printerGroupName);
        }
        else if (StringUtils.isNotBlank(limitAcccessToDevices)) {
            setLimitDeviceAccessToListEnabled(true);
            List<SelectablePrinter> selectedDevices = new ArrayList<>();
            for (String id : limitAcccessToDevices.split("\\s*,\\s*")) {
                if (!StringUtils.isBlank(id)) {
                    try {
                        selectedDevices.add(new SelectablePrinter(Long.valueOf(id), true));
                    }
                    catch (NumberFormatException e) {
                        // Skip ids that are not numbers
                    }
                }
            }
            setLimitDeviceAccessToList(selectedDevices);
        }
        else {
            setLimitDeviceAccessDisabled(true);
        }

    }

    /**
     * Joins the ids of selected entries with commas and no spaces, which the loaders' split
     * pattern reads back. For example, ids 1 (selected), 2 (not) and 3 (selected) give "1,3". An
     * empty list, or one with nothing selected, gives an empty string, which the loaders treat as
     * no limit.
     */
    private static String selectablePrintersToCSVPrinterIds(List<SelectablePrinter> selectablePrinters) {
        StringBuilder printerIds = new StringBuilder();
        for (SelectablePrinter sp : selectablePrinters) {
            if (sp.isSelected()) {
                if (printerIds.length() != 0) {
                    printerIds.append(",");
                }
                printerIds.append(sp.getId());
            }
        }
        return printerIds.toString();
    }

    /**
     * Form listener. CANCEL leaves without saving. OK saves and returns to AdminRightsList only
     * when the save succeeds. Any other button value saves and stays on this page, adding a status
     * message on success.
     */
    public void saveAdmin(IRequestCycle cycle) {
        boolean saved = false;

        if ("CANCEL".equals(getSelectedButton())) {
            getRequestCycle().activate("AdminRightsList");
            return;
        }

        if (getType().equalsIgnoreCase("USER")) {
            saved = saveAdminUser();
        }
        else {
            saved = saveAdminGroup();
        }

        if (saved && "OK".equals(getSelectedButton())) {
            addStatusMessage(getMessage("save-success"));
            getRequestCycle().activate("AdminRightsList");
        }
        else if (saved) {
            addStatusMessage(getMessage("save-success"));
        }
    }

    /**
     * Validates and writes one group's admin settings, returning false without saving when the
     * group is gone or a named printer group does not exist.
     */
    private boolean saveAdminGroup() {
        logger.debug("Saving admin group settings");

        Group g = getGroupManager().getGroupById(getAdminId());
        if (g == null) {
            logger.warn("Cannot save admin rights for group with Id: " + getAdminId() + ". Group does not exist.");
            return false;
        }

        // Starts from the checked rights only. Unchecked rights are dropped because the list is
        // rebuilt from scratch, not merged with the stored one.
        AccessRightList accessRightList = new AccessRightList();
        for (SelectableRightHolder rightsHolder : getRightsHolder().values()) {
            if (rightsHolder.isSelected()) {
                accessRightList.add(rightsHolder.getRight());
            }
        }
        // With WebCashierManager granted, the dropdown decides the two section rights. For
        // example, CREDIT adds deposit and removes purchase even if purchase was checked. Without
        // WebCashierManager, both section rights are removed whatever their checkboxes say.
        if (accessRightList.hasAccessRight(AccessRight.WebCashierManager)) {
            if (getLimitAccessToWebCashier().equals("BOTH")) {
                accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
                accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
            }
            else if (getLimitAccessToWebCashier().equals("CREDIT")) {
                accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
                accessRightList.remove(AccessRight.CanAccessWebCashierPurchaseSection);
            }
            else if (getLimitAccessToWebCashier().equals("DEBIT")) {
                accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
                accessRightList.remove(AccessRight.CanAccessWebCashierDepositSection);
            }
        }
        else {
            accessRightList.remove(AccessRight.CanAccessWebCashierDepositSection);
            accessRightList.remove(AccessRight.CanAccessWebCashierPurchaseSection);
        }
        // The group stores its rights with setLongString and 255 as the third argument, while
        // saveAdminUser uses setString for the same key.
        g.getAttributes().setLongString("admin-access-rights", accessRightList.toSerializedString(), 255);

        String limitGroup = getLimitAccessToGroup();
        if (Group.isAllUsersGroupName(limitGroup)) {
            limitGroup = "";
        }
        g.getAttributes().setString("admin-limit-user-access-to-group", limitGroup);

        // Only the branch matching the current PrinterAccessType runs. If the access type was
        // never set, no branch runs and the stored printer limit attribute is not written.
        if (isLimitPrinterAccessDisabled()) {
            g.getAttributes().setLongString("admin-limit-access-to-printers", "", 255);
        }
        else if (isLimitPrinterAccessToListEnabled()) {
            List<SelectablePrinter> limitPrinters = getLimitPrinterAccessToList();
            String limitPrinterIds = selectablePrintersToCSVPrinterIds(limitPrinters);
            g.getAttributes().setLongString("admin-limit-access-to-printers", limitPrinterIds, 255);
        }
        else if (isLimitPrinterAccessToPrinterGroupEnabled()) {
            String printerGroupName = getLimitPrinterAccessToPrinterGroup();
            // An unknown printer group aborts before saveGroup is reached. Changes already applied
            // to the loaded group object in this method are then not passed to saveGroup.
            if (!getPrinterManager().isPrinterGroupExist(printerGroupName)) {
                addErrorMessage(format("printer-group-not-found-error", printerGroupName));
                return false;
            }
            // The name is trimmed only in the stored value. The existence check above uses it
            // untrimmed.
            g.getAttributes().setLongString("admin-limit-access-to-printers", "group:" + printerGroupName.trim(), 255);
        }

        // Device limits follow the same branches as printer limits, including the existence check
        // that can abort the save.
        if (isLimitDeviceAccessDisabled()) {
            g.getAttributes().setLongString("admin-limit-access-to-devices", "", 255);
        }
        else if (isLimitDeviceAccessToListEnabled()) {
            List<SelectablePrinter> limitDevices = getLimitDeviceAccessToList();
            String limitDeviceIds = selectablePrintersToCSVPrinterIds(limitDevices);
            g.getAttributes().setLongString("admin-limit-access-to-devices", limitDeviceIds, 255);
        }
        else if (isLimitDeviceAccessToPrinterGroupEnabled()) {
            String printerGroupName = getLimitDeviceAccessToPrinterGroup();
            if (!getPrinterManager().isPrinterGroupExist(printerGroupName)) {
                addErrorMessage(format("printer-group-not-found-error", printerGroupName));
                return false;
            }
            g.getAttributes().setLongString("admin-limit-access-to-devices", "group:" + printerGroupName.trim(),
                            255);
        }

        // Reached only after every check has passed, so each earlier attribute change is saved
        // together in one call.
        getGroupManager().saveGroup(g);
        return true;
    }

    /**
     * Mirrors saveAdminGroup for a user. The differences are that the rights string is written
     * with setString, and the printer and device limits pass 1000 instead of 255 as the third
     * argument.
     */
    private boolean saveAdminUser() {
        logger.debug("Saving admin user settings");

        User u = getUserManager().getUserById(getAdminId());
        if (u == null) {
            logger.warn("Cannot save admin rights for user with ID: " + getAdminId() + ". User does not exist.");
            return false;
        }

        // Rebuilt from the checked boxes, then adjusted below for the web cashier dropdown, as for
        // groups.
        AccessRightList accessRightList = new AccessRightList();
        for (SelectableRightHolder rightsHolder : getRightsHolder().values()) {
            if (rightsHolder.isSelected()) {
                accessRightList.add(rightsHolder.getRight());
            }
        }
        if (accessRightList.hasAccessRight(AccessRight.WebCashierManager)) {
            if (getLimitAccessToWebCashier().equals("BOTH")) {
                accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
                accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
            }
            else if (getLimitAccessToWebCashier().equals("CREDIT")) {
                accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
                accessRightList.remove(AccessRight.CanAccessWebCashierPurchaseSection);
            }
            else if (getLimitAccessToWebCashier().equals("DEBIT")) {
                accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
                accessRightList.remove(AccessRight.CanAccessWebCashierDepositSection);
            }
        }
        else {
            accessRightList.remove(AccessRight.CanAccessWebCashierDepositSection);
            accessRightList.remove(AccessRight.CanAccessWebCashierPurchaseSection);
        }
        u.getAttributes().setString("admin-access-rights", accessRightList.toSerializedString());

        String limitGroup = getLimitAccessToGroup();
        if (Group.isAllUsersGroupName(limitGroup)) {
            limitGroup = "";
        }
        u.getAttributes().setString("admin-limit-user-access-to-group", limitGroup);

        // Exactly one branch can match, because the three checks read the same PrinterAccessType.
        // A null type writes nothing.
        if (isLimitPrinterAccessDisabled()) {
            u.getAttributes().setLongString("admin-limit-access-to-printers", "", 1000);
        }
        else if (isLimitPrinterAccessToListEnabled()) {
            List<SelectablePrinter> limitPrinters = getLimitPrinterAccessToList();
            String limitPrinterIds = selectablePrintersToCSVPrinterIds(limitPrinters);
            u.getAttributes().setLongString("admin-limit-access-to-printers", limitPrinterIds, 1000);
        }
        else if (isLimitPrinterAccessToPrinterGroupEnabled()) {
            String printerGroupName = getLimitPrinterAccessToPrinterGroup();
            // Fails with an error message before saveUser when the named printer group is not
            // known to the PrinterManager.
            if (!getPrinterManager().isPrinterGroupExist(printerGroupName)) {
                addErrorMessage(format("printer-group-not-found-error", printerGroupName));
                return false;
            }
            u.getAttributes()
                            .setLongString("admin-limit-access-to-printers", "group:" + printerGroupName.trim(), 1000);
        }

        // Device limits are written under their own attribute with the same three-way choice.
        if (isLimitDeviceAccessDisabled()) {
            u.getAttributes().setLongString("admin-limit-access-to-devices", "", 1000);
        }
        else if (isLimitDeviceAccessToListEnabled()) {
            List<SelectablePrinter> limitDevices = getLimitDeviceAccessToList();
            String limitDeviceIds = selectablePrintersToCSVPrinterIds(limitDevices);
            u.getAttributes().setLongString("admin-limit-access-to-devices", limitDeviceIds, 1000);
        }
        else if (isLimitDeviceAccessToPrinterGroupEnabled()) {
            String printerGroupName = getLimitDeviceAccessToPrinterGroup();
            if (!getPrinterManager().isPrinterGroupExist(printerGroupName)) {
                addErrorMessage(format("printer-group-not-found-error", printerGroupName));
                return false;
            }
            u.getAttributes().setLongString("admin-limit-access-to-devices",
                            "group:" + printerGroupName.trim(),
                            1000);
        }

        // Saves the user only after all checks have passed.
        getUserManager().saveUser(u);
        return true;
    }

    /**
     * The two overloads read the stored rights string differently, with getLongString for groups
     * and getString for users, to match how each save method writes it.
     */
    private Map<AccessRight, SelectableRightHolder> buildSelectableRightsList(Group group) {
        return buildSelectableRightsList(group.getAttributes().getLongString("admin-access-rights", ""));
    }

    private Map<AccessRight, SelectableRightHolder> buildSelectableRightsList(User user) {
        return buildSelectableRightsList(user.getAttributes().getString("admin-access-rights", ""));
    }

    /**
     * Reads the "ext-device.integration-enabled" setting from the config manager on each call.
     */
    public boolean isEnableExternalDeviceIntegration() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    /**
     * Produces one holder per admin permission. A blank string selects every permission, so a
     * target with no stored rights starts with all boxes checked. Otherwise a permission is
     * checked only when the parsed list contains it.
     */
    private Map<AccessRight, SelectableRightHolder> buildSelectableRightsList(String rightsList) {
        Map<AccessRight, SelectableRightHolder> l = new HashMap<AccessRight, SelectableRightHolder>();

        if (StringUtils.isBlank(rightsList)) {
            for (AccessRight right : AccessRight.getAllAdminPermissions()) {
                l.put(right, new SelectableRightHolder(right, true));
            }
        }
        else {
            AccessRightList adminRights = new AccessRightList();
            adminRights.parseAndAdd(rightsList);
            for (AccessRight right : AccessRight.getAllAdminPermissions()) {
                boolean hasRight = adminRights.hasAccessRight(right);
                l.put(right, new SelectableRightHolder(right, hasRight));
            }
        }
        return l;
    }

    /**
     * These boolean pairs expose PrinterAccessType as separate flags for the form. Each getter is
     * true only for its own enum value, so at most one of the three is true. A null type makes all
     * three false.
     */
    public boolean isLimitPrinterAccessDisabled() {
        return getPrinterAccessType() == PrinterAccessType.NotLimited;
    }

    /**
     * Only true has an effect. Passing false leaves the current type as it is, so clearing one
     * mode happens only when another setter passes true.
     */
    public void setLimitPrinterAccessDisabled(boolean limitPrinterAccessDisabled) {
        if (limitPrinterAccessDisabled) {
            setPrinterAccessType(PrinterAccessType.NotLimited);
        }
    }

    /**
     * True only in device list mode.
     */
    public boolean isLimitDeviceAccessToListEnabled() {
        return getDeviceAccessType() == PrinterAccessType.PrinterList;
    }

    /**
     * Switches the device limit to list mode. False is ignored.
     */
    public void setLimitDeviceAccessToListEnabled(boolean limitDeviceAccessToListEnabled) {
        if (limitDeviceAccessToListEnabled) {
            setDeviceAccessType(PrinterAccessType.PrinterList);
        }
    }

    /**
     * True only when device access is limited to a printer group.
     */
    public boolean isLimitDeviceAccessToPrinterGroupEnabled() {
        return getDeviceAccessType() == PrinterAccessType.PrinterGroup;
    }

    /**
     * Switches the device limit to printer-group mode. False is ignored.
     */
    public void setLimitDeviceAccessToPrinterGroupEnabled(boolean limitDeviceAccessToPrinterGroupEnabled) {
        if (limitDeviceAccessToPrinterGroupEnabled) {
            setDeviceAccessType(PrinterAccessType.PrinterGroup);
        }
    }

    /**
     * True only when printer access is limited to a list.
     */
    public boolean isLimitPrinterAccessToListEnabled() {
        return getPrinterAccessType() == PrinterAccessType.PrinterList;
    }

    /**
     * Switches the printer limit to list mode. False is ignored.
     */
    public void setLimitPrinterAccessToListEnabled(boolean limitPrinterAccessToListEnabled) {
        if (limitPrinterAccessToListEnabled) {
            setPrinterAccessType(PrinterAccessType.PrinterList);
        }
    }

    /**
     * True only in printer-group mode.
     */
    public boolean isLimitPrinterAccessToPrinterGroupEnabled() {
        return getPrinterAccessType() == PrinterAccessType.PrinterGroup;
    }

    /**
     * Switches the printer limit to printer-group mode. False is ignored.
     */
    public void setLimitPrinterAccessToPrinterGroupEnabled(boolean limitPrinterAccessToPrinterGroupEnabled) {
        if (limitPrinterAccessToPrinterGroupEnabled) {
            setPrinterAccessType(PrinterAccessType.PrinterGroup);
        }
    }

    /**
     * True only when device access is not limited.
     */
    public boolean isLimitDeviceAccessDisabled() {
        return getDeviceAccessType() == PrinterAccessType.NotLimited;
    }

    /**
     * Switches the device limit to no limit. False is ignored.
     */
    public void setLimitDeviceAccessDisabled(boolean limitDeviceAccessDisabled) {
        if (limitDeviceAccessDisabled) {
            setDeviceAccessType(PrinterAccessType.NotLimited);
        }
    }

    /**
     * Gives page templates access to the ServerConfig singleton.
     */
    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    /**
     * Holds the type, id and display name of one user or group that carries admin rights.
     */
    public static class AdminRightsHolder {

        public static enum Type {
            Group, User
        }

        private Type _type;
        private long _id;
        private String _name;

        public AdminRightsHolder(Type type, long id, String name) {
            _type = type;
            _id = id;
            _name = name;
        }

        /**
         * Prefixes the id with the type, so a group and a user with the same number stay distinct.
         * For example, id 7 gives "G7" for a group and "U7" for a user.
         */
        public String getUniqueId() {
            if (getType() == Type.Group) {
                return "G" + getId();
            }
            else {
                return "U" + getId();
            }
        }

        public Type getType() {
            return _type;
        }

        public void setType(Type type) {
            _type = type;
        }

        public boolean isGroup() {
            return getType() == Type.Group;
        }

        public boolean isUser() {
            return getType() == Type.User;
        }

        public long getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }
    }

    /**
     * One checkbox row: an access right and whether it is granted. saveAdminGroup and
     * saveAdminUser collect the rights whose holders are selected.
     */
    public static class SelectableRightHolder {
        private AccessRight _right;
        private boolean _selected;

        public SelectableRightHolder(AccessRight right, boolean selected) {
            _right = right;
            _selected = selected;
        }

        public AccessRight getRight() {
            return _right;
        }

        public void setRight(AccessRight right) {
            _right = right;
        }

        public boolean isSelected() {
            return _selected;
        }

        public void setSelected(boolean selected) {
            _selected = selected;
        }
    }

    /**
     * The three mutually exclusive limit modes, shared by the printer and device settings. Each
     * maps to one stored shape: blank, a comma list of ids, or "group:NAME".
     */
    public static enum PrinterAccessType {
        NotLimited, PrinterList, PrinterGroup
    }
}
