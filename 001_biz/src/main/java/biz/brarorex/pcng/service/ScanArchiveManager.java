/*
 * Declares scan-job archiving on top of BaseArchiveManager: enabling archiving, base path, free
 * space in MB, location validation, deciding whether a job should or can be archived, archiving
 * it, and listing, fetching or deleting archived files keyed by user alias and skey.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.util.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface ScanArchiveManager extends BaseArchiveManager {
    void setArchivingEnabled(boolean enabled);

    @Override
    String getArchiveBasePath();

    int getFreeSpaceInArchiveMb();

    @Override
    Pair<Boolean, String> validateArchiveLocation();

    ArchiveManager.ArchiveStatus shouldScanJobBeArchived(ScanJob scanJob);

    boolean canScanJobBeArchived(long userId, long scanActionId, String skey);

    void archive(ScanJob job) throws IOException;

    boolean isFeatureEnabled();

    boolean isFeatureAndScanArchivingEnabled();

    /**
     * May return null as well as throw IOException.
     */
    @Nullable
    File getFile(String userAlias, String skey, String archiveFileName) throws IOException;

    String getArchivePath(ScanJob job);

    List<String> getArchivedFileNames(String userAlias, String skey);

    boolean deleteArchivedScanFiles(String userAlias);
}
