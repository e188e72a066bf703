/*
 * Declares the contract for syncing users and groups from a user directory and for batch-importing
 * user, card ID and quota data. Most actions take a TaskStatus that is declared nullable, so
 * callers may pass null when they do not track progress.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.UserSourceConfig;
import biz.brarorex.pcng.service.impl.GroupMigrator;
import biz.brarorex.pcng.util.TaskStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

public interface SynchronisationManager {

    // ========== Sync States ===========

    public boolean isSyncRunning();

    /**
     * Declared nullable, so callers must check the result before using it.
     */
    @Nullable
    public TaskStatus getCurrentlyRunningTask();

    // ========== Actions ===========

    public void syncUsersAndGroups(final boolean addNewUsers, final boolean removeDeletedUsers,
                                   @Nullable final TaskStatus taskStatus);

    public void addNewUsers(@Nullable final TaskStatus taskStatus);

    public void syncGroup(final String groupName, @Nullable final TaskStatus taskStatus);

    public void syncGroups(final List<String> groupNames, @Nullable final TaskStatus taskStatus);

    public void syncAllGroups(@Nullable final TaskStatus taskStatus);

    public List<BasicUserDetailsFromDir> getAllUsersFromUserDirectory(@Nullable final TaskStatus taskStatus);

    /**
     * This overload reads from a file path and takes boxed Boolean flags for overwrite and for
     * removing missing accounts.
     */
    public void processBatchUserDataImportFile(final String filePath,
                                               final Boolean overwrite,
                                               @Nullable final TaskStatus taskStatus,
                                               final Boolean removeMissingAccounts);

    /**
     * This overload reads from an already open reader and has a flushAction flag instead of the
     * overwrite and removal flags.
     */
    public void processBatchUserDataImportFile(final BufferedReader reader, Boolean flushAction,
                                               @Nullable final TaskStatus taskStatus);

    /**
     * Unlike the user data import, this one takes primitive booleans and adds a createOnly flag.
     */
    void processBatchInternalUserImportFile(String filePath,
                                            boolean overwrite,
                                            boolean removeMissingAccounts,
                                            @Nullable final TaskStatus taskStatus,
                                            boolean createOnly);

    void processBatchUserCardIDImportFile(String filePath, boolean overwrite, @Nullable final TaskStatus taskStatus);

    public void importQuotaMdbFile(final InputStream mdbStream, final Boolean flushAction,
                                   @Nullable final TaskStatus taskStatus);

    /**
     * Its TaskStatus is not marked nullable, unlike the other actions.
     */
    void migrateGSuiteGroupsToQualifiedNames(TaskStatus taskStatus, GroupMigrator groupMigrator, UserSourceConfig sourceConfig);
}
