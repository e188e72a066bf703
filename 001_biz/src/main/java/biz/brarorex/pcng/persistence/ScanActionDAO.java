/*
 * Declares scan action storage on top of FilterableDAO. It covers a paged filtered list with its
 * count, linking and unlinking to groups and users either by entity or by id, and lookups of the
 * groups and users linked to an action.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.User;

import java.util.List;

import javax.annotation.Nullable;

public interface ScanActionDAO extends FilterableDAO<ScanAction, ScanActionListFilter> {

    /**
     * Page and size come before the sort column here, unlike the PrinterDAO searches.
     */
    List<ScanAction> getScanActionList(ScanActionListFilter filter, int currentPage, int pageSize, @Nullable String column, boolean direction);

    List<ScanAction> getAllScanActions();

    void linkScanActionToGroup(ScanAction scanAction, Group group);

    void linkScanActionToGroup(long scanActionId, long groupId);

    void unlinkScanActionToGroup(ScanAction scanAction, Group group);

    void unlinkScanActionFromGroup(long scanActionId, long groupId);

    void linkScanActionToUser(ScanAction scanAction, User user);

    void linkScanActionToUser(long scanActionId, long userId);

    void unlinkScanActionToUser(ScanAction scanAction, User user);

    void unlinkScanActionFromUser(long scanActionId, long userId);

    List<Group> getGroupsForScanAction(ScanAction scanAction);

    List<User> getUsersForScanAction(ScanAction scanAction);

    int filteredScanActionCount(ScanActionListFilter filter);

}
