/*
 * Declares the service contract for scan actions. It covers saving and deleting them and lookups
 * by id or by a list filter with sorting and paging. It also covers per-user listings returned as
 * action and boolean pairs, and linking or unlinking actions to users and groups either by entity
 * or by numeric id. Other methods read per-action settings such as notes and the archive and
 * registered-email flags, and validate advanced user input.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.Capture;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

public interface ScanActionManager {

    void saveScanAction(ScanAction scanAction);

    /**
     * Overload that also takes a Capture definition and, unlike the single-argument form, declares
     * IOException.
     */
    void saveScanAction(ScanAction scanAction, final Capture captureDefinition) throws IOException;

    void deleteScanAction(ScanAction scanAction);

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    ScanAction getScanActionById(long scanId);

    @Nullable
    Capture getCaptureDefinition(ScanAction scanAction);

    List<ScanAction> getAllScanActions();

    /**
     * The sort column may be null; paging is given as a start page plus a maximum result count,
     * and countScanActions takes the same filter type.
     */
    List<ScanAction> findScanActions(ScanActionListFilter listFilter, @Nullable String sortColumn, boolean ascending, int startPage, int maxresults);

    /**
     * The user may be null; each result pairs an action with a boolean flag, kept in a sorted set.
     */
    SortedSet<Pair<ScanAction, Boolean>> findScanActions(@Nullable User user);

    @Nullable
    Pair<ScanAction, Boolean> findScanAction(@Nullable User user, long scanActionId);


    /**
     * The capabilities map may be null; it maps string keys to lists of commons-lang enum values.
     */
    ScanActionSettings getScanSettings(ScanAction scanAction, @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities);

    void linkScanActionToUser(ScanAction scanAction, User user);

    void linkScanActionToUser(long scanId, long userId);

    void linkScanActionToGroup(ScanAction scanAction, Group group);

    void linkScanActionToGroup(long scanId, long groupId);

    void unlinkScanActionFromUser(ScanAction scanAction, User user);

    void unlinkScanActionFromUser(long scanId, long userId);

    void unlinkScanActionFromGroup(ScanAction scanAction, Group group);

    void unlinkScanActionFromGroup(long scanId, long groupId);

    int countScanActions(ScanActionListFilter filter);

    @Nullable
    String getNotes(final ScanAction sa);

    boolean getDontArchiveScanJob(final ScanAction sa);

    boolean dontArchiveScanJob(long scanActionId);

    boolean getVerifyRegisteredEmail(final ScanAction sa);

    void flushAndClearSession();

    void createTemplateScanActionIfRequired();


    String validateAdvancedScanActionUserInput(long scanActionId, Set<ScanJobField> fieldsMap, Locale locale);

}
